/*
 * Checks how CallSipImpl.processInvite answers an incoming INVITE depending on whether VoIP is
 * enabled. beforeEach records a mocked chain: the telephony operation set yields the SIP provider
 * service, which yields an account ID and a message factory. The server transaction yields the
 * request, and SdpUtils returns "sdp" and an empty media list. Each test adds a mocked peer and
 * media handler and fixes ConfigurationUtils.isVoIPEnabled. It then runs processInvite and
 * verifies how often the peer was pre-answered and which response code the factory was asked for.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.text.ParseException;
import java.util.Vector;

import javax.sdp.SessionDescription;
import javax.sip.ServerTransaction;
import javax.sip.SipProvider;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.protocol.sip.sdp.SdpUtils;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public class TestCallSipImpl
{
    private ServiceMap serviceMap;

    /**
     * Object under test
     */
    CallSipImpl callSipImpl;

    /**
     * Mocked objects
     */
    @Mocked
    OperationSetBasicTelephonySipImpl opSet;

    @Mocked
    ServerTransaction serverTransaction;

    @Mocked
    SipProvider sipProvider;

    @Mocked
    ScopedConfigurationService global;

    @Mocked
    ScopedConfigurationService user;

    @Mocked
    ConfigurationServiceImpl configurationService;

    /**
     * stubOutClassInitialization keeps the static initializers of this class and the following
     * mocked classes from running.
     */
    @Mocked(stubOutClassInitialization = true)
    ProtocolProviderServiceSipImpl protocolProviderServiceSipImpl;

    @Mocked(stubOutClassInitialization = true)
    AccountID accountID;

    @Mocked(stubOutClassInitialization = true)
    CallPeerState callPeerState;

    @Mocked(stubOutClassInitialization = true)
    ConfigurationUtils configurationUtils;

    @Mocked(stubOutClassInitialization = true)
    SdpUtils sdpUtils;

    @Mocked
    Request request;

    @Mocked
    SipMessageFactory messageFactory;

    @Before
    public void beforeEach()
    {
        // Init service map
        initDependencies();
        // Call mocked methods
        new ConfigurationServiceExpectations(configurationService, global, user);
        new Expectations()
        {
            {
                opSet.getProtocolProvider();
                result = protocolProviderServiceSipImpl;
                protocolProviderServiceSipImpl.getAccountID();
                result = accountID;
                serverTransaction.getRequest();
                result = request;
                protocolProviderServiceSipImpl.getMessageFactory();
                result = messageFactory;
                // Static SdpUtils calls are mocked so any message reads as the text "sdp" and
                // yields no media descriptions, which keeps real SDP parsing out of these tests.
                SdpUtils.getContentAsString((Message) any);
                result = "sdp";
                SdpUtils.extractMediaDescriptions((SessionDescription) any);
                result = new Vector<>();
            }
        };

        // Object under test
        callSipImpl = new CallSipImpl(opSet);
    }

    /**
     * The configuration service goes into the map before SipActivatorExpectations is recorded
     * against it.
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        new SipActivatorExpectations(serviceMap);
    }

    /**
     * With VoIP disabled the peer must never be pre-answered, and exactly one 486 Busy Here
     * response is created for the request.
     */
    @Test
    public void testNoPreanswerWithNoVoip(@Mocked CallPeerSipImpl callPeer,
            @Mocked CallPeerMediaHandlerSipImpl callPeerMediaHandler)
            throws ParseException
    {
        new Expectations()
        {
            {
                // A @Mocked parameter covers every instance of its class, so whichever peer
                // processInvite creates returns the mocked media handler.
                callPeer.getMediaHandler();
                result = callPeerMediaHandler;
                ConfigurationUtils.isVoIPEnabled();
                result = false;
            }
        };
        callSipImpl.processInvite(sipProvider, serverTransaction, false);

        new Verifications()
        {
            {
                callPeer.preAnswer();
                times = 0;
                messageFactory.createResponse(Response.BUSY_HERE, request);
                times = 1;
            }
        };
    }

    /**
     * With VoIP enabled the peer is pre-answered once, and exactly one 180 Ringing response is
     * created for the request.
     */
    @Test
    public void testPreanswerWithVoip(@Mocked CallPeerSipImpl callPeer,
            @Mocked CallPeerMediaHandlerSipImpl callPeerMediaHandler)
            throws ParseException
    {
        new Expectations()
        {
            {
                callPeer.getMediaHandler();
                result = callPeerMediaHandler;
                ConfigurationUtils.isVoIPEnabled();
                result = true;
            }
        };
        callSipImpl.processInvite(sipProvider, serverTransaction, false);

        new Verifications()
        {
            {
                callPeer.preAnswer();
                times = 1;
                messageFactory.createResponse(Response.RINGING, request);
                times = 1;
            }
        };
    }
}
