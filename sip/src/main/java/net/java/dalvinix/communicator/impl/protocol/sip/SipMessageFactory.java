package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.message.SIPRequest;
import gov.nist.javax.sip.message.SIPResponse;

import java.text.ParseException;

import javax.sip.address.SipURI;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The JAIN-SIP message factory of a provider: the responses it makes carry
 * the provider's User-Agent, a To tag, and its Contact where a dialog needs it.
 */
public class SipMessageFactory
    extends MessageFactoryImpl
{
    private final ProtocolProviderServiceSipImpl protocolProvider;

    public SipMessageFactory(ProtocolProviderServiceSipImpl protocolProvider)
    {
        this.protocolProvider = protocolProvider;
    }

    @Override
    public Response createResponse(int statusCode, Request request)
        throws ParseException
    {
        SIPResponse response
            = (SIPResponse) super.createResponse(statusCode, request);
        response.setHeader(protocolProvider.getSipCommUserAgentHeader());
        SIPRequest sipRequest = (SIPRequest) request;
        // The same tag for all the responses to a request, as its dialog needs.
        if (statusCode > Response.TRYING && response.getToTag() == null)
            response.getTo().setTag(Integer.toHexString(
                (sipRequest.getCallId().getCallId() + sipRequest.getFromTag())
                    .hashCode() & 0x7fffffff));
        if (statusCode > Response.TRYING && statusCode < 300
            && request.getRequestURI() instanceof SipURI)
            response.setHeader(protocolProvider.getContactHeader(
                (SipURI) request.getRequestURI()));
        return response;
    }
}
