package net.java.dalvinix.communicator.impl.unittest;

import gov.nist.javax.sip.header.CallID;
import gov.nist.javax.sip.header.Contact;
import gov.nist.javax.sip.header.ContentLength;
import gov.nist.javax.sip.header.Event;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.header.ReferTo;
import gov.nist.javax.sip.header.SubscriptionState;
import gov.nist.javax.sip.header.Via;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.ViaHeader;

import mockit.Expectations;

import net.java.dalvinix.communicator.impl.protocol.sip.ProtocolProviderServiceSipImpl;

/**
 * Test helper: the mocked header factory hands out real JAIN-SIP headers,
 * which the tests also read through the static getters.
 */
public final class HeaderFactoryExpectations
    extends Expectations
{
    private static Contact contactHeader;
    private static Event eventHeader;
    private static CallID callIDHeader;
    private static ReferTo referToHeader;
    private static ContentLength contentLengthHeader;
    private static SubscriptionState subscriptionStateHeader;
    private static Via viaHeader;

    public HeaderFactoryExpectations(HeaderFactoryImpl headerFactory,
                                     ProtocolProviderServiceSipImpl provider,
                                     Address address)
        throws ParseException
    {
        contactHeader = new Contact();
        contactHeader.setAddress(address);
        eventHeader = new Event();
        eventHeader.setEventType("presence");
        callIDHeader = new CallID("test-call-id");
        referToHeader = new ReferTo();
        referToHeader.setAddress(address);
        contentLengthHeader = new ContentLength(0);
        subscriptionStateHeader = new SubscriptionState();
        subscriptionStateHeader.setState("active");
        viaHeader = new Via();
        viaHeader.setHost("127.0.0.1");
        viaHeader.setTransport("UDP");

        headerFactory.createContactHeader((Address) any);
        result = contactHeader;
        minTimes = 0;
        headerFactory.createEventHeader(anyString);
        result = eventHeader;
        minTimes = 0;
        headerFactory.createReferToHeader((Address) any);
        result = referToHeader;
        minTimes = 0;
        headerFactory.createSubscriptionStateHeader(anyString);
        result = subscriptionStateHeader;
        minTimes = 0;
        provider.getContactHeader((SipURI) any);
        result = contactHeader;
        minTimes = 0;
    }

    public static Contact getContactHeader()
    {
        return contactHeader;
    }

    public static Event getEventHeader()
    {
        return eventHeader;
    }

    public static CallID getCallIDHeader()
    {
        return callIDHeader;
    }

    public static ReferTo getReferToHeader()
    {
        return referToHeader;
    }

    public static ContentLength getContentLengthHeader()
    {
        return contentLengthHeader;
    }

    public static SubscriptionState getSubscriptionStateHeader()
    {
        return subscriptionStateHeader;
    }

    public static Via getViaHeader()
    {
        return viaHeader;
    }

    public static List<ViaHeader> getLocalViaHeaders()
    {
        List<ViaHeader> vias = new ArrayList<ViaHeader>();
        vias.add(viaHeader);
        return vias;
    }
}
