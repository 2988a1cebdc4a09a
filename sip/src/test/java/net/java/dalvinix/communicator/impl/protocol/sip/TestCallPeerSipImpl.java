/*
 * Exercises CallPeerSipImpl against a JMockit sandbox in which every service, SIP stack
 * transaction, message and header is a mock, while the provider, telephony operation set, call and
 * peer under test are real objects. beforeEach registers the mocked services in a ServiceMap,
 * installs the shared activator, configuration and transport expectation helpers, and then builds
 * a fresh peer through instantiateCallPeerSip. Each test forces the peer into a CallPeerState,
 * calls one processing or call-control method, and then asserts the resulting state or verifies
 * calls on the mocks. The inner Expectations subclasses group optional stubs, with minTimes = 0,
 * so tests can combine them. CallPeerProcessExpectations is always created before
 * CallPeerOperationExpectations, and putOnHoldTest pairs PutOnHoldExpectations with
 * PutOnHoldVerifications.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.address.AddressImpl;
import gov.nist.javax.sip.address.SipUri;
import gov.nist.javax.sip.header.SIPHeaderNames;
import gov.nist.javax.sip.message.SIPRequest;
import gov.nist.javax.sip.message.SIPResponse;
import gov.nist.javax.sip.stack.SIPClientTransaction;
import gov.nist.javax.sip.stack.SIPDialog;
import gov.nist.javax.sip.stack.SIPServerTransaction;
import gov.nist.javax.sip.stack.SIPTransaction;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import mockit.Deencapsulation;
import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.netaddr.NetworkAddressManagerServiceImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.sdp.SdpUtils;
import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ContactListActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.ProtocolMediaActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.OperationSetPresence;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ConfigurationUtilsExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(JMockit.class)
public class TestCallPeerSipImpl
{
    /**
     * initDependencies puts this and the next six service mocks into serviceMap, and the activator
     * expectation helpers serve them from there.
     */
    @Mocked
    ConfigurationServiceImpl configurationService;

    @Mocked
    ResourceManagementServiceImpl resourceManagementService;

    @Mocked
    NetworkAddressManagerServiceImpl networkAddressManagerService;

    @Mocked
    AnalyticsService analyticsService;

    @Mocked
    ThreadingServiceImpl threadingService;

    @Mocked
    MediaService mediaService;

    @Mocked
    PhoneNumberUtilsService phoneNumberUtilsService;

    /**
     * global and user are the scoped configuration mocks handed, together with
     * configurationService, to ConfigurationServiceExpectations.
     */
    @Mocked
    ScopedConfigurationService global;

    @Mocked
    ScopedConfigurationService user;

    @Mocked
    SipProvider sipProvider;

    /**
     * This is the transaction given to the peer's constructor; instantiateCallPeerSip stubs its
     * dialog, remote party and URI chain.
     */
    @Mocked
    SIPTransaction mockTransaction;

    @Mocked
    OperationSetPersistentPresence operationPersistent;

    @Mocked
    SIPServerTransaction serverTransaction;

    @Mocked
    SIPClientTransaction clientTransaction;

    /**
     * The same request mock is returned for the transactions' getRequest, for dialog createAck and
     * createRequest, and for createCancel, so it stands in for every outgoing and incoming
     * request.
     */
    @Mocked
    SIPRequest sipRequest;

    /**
     * sipRequest.createResponse returns this response for any status code, and
     * testProcessReInvite's mocked SipMessageFactory returns it for 200 OK.
     */
    @Mocked
    SIPResponse sipResponse;

    @Mocked
    ContentLengthHeader contentLengthHeader;

    @Mocked
    ContentTypeHeader contentTypeHeader;

    @Mocked
    FromHeader fromHeader;

    @Mocked
    ViaHeader viaHeader;

    @Mocked
    CSeqHeader cSeqHeader;

    @Mocked
    AddressFactoryImpl addressFactory;

    @Mocked
    ContactHeader contactHeader;

    @Mocked
    UserAgentHeader userAgentHeader;

    @Mocked
    CallPeerMediaHandlerSipImpl mediaHandlerSip;

    @Mocked
    HeaderFactory headerFactory;

    @Mocked
    SIPDialog sipDialog;

    @Mocked
    TransportManagerSipImpl transportManagerSip;

    @Mocked
    Dialog mockDialog;

    @Mocked
    Address mockAddress;

    @Mocked
    URI mockUri;

    /**
     * A new peer is built before every test, so state left by one test never carries into another.
     */
    CallPeerSipImpl callPeerSip;

    private ProtocolProviderServiceSipImpl sourceProvider;

    /**
     * address and sipUri come from ProtocolProviderServiceMocker after its expectations have been
     * set, and they serve as the peer's address and the request URI.
     */
    private AddressImpl address;

    private SipUri sipUri;

    private OperationSetBasicTelephonySipImpl operationSet;

    /**
     * beforeEach returns this from sourceProvider.getSipStatusEnum.
     */
    private SipStatusEnum sipStatus;

    private CallSipImpl callSipImpl;

    private ServiceMap serviceMap;

    /**
     * This SDP body is returned both by mediaHandlerSip.createOffer and by
     * SdpUtils.getContentAsString, so outgoing offers and incoming request bodies carry the same
     * single audio media description.
     */
    private final String offer =
            "v=0\n" +
                    "o=User#id 0 0 IN IP4 10.60.0.116\n" +
                    "s=-\n" +
                    "c=IN IP4 10.60.0.116\n" +
                    "t=0 0\n" +
                    "m=audio 5610 RTP/AVP 96 96 96 9 96 96 0 8 96 4 96\n" +
                    "a=rtpmap:96 opus/48000/2\n" +
                    "a=fmtp:96 useinbandfec=0\n" +
                    "a=rtpmap:96 SILK/24000\n" +
                    "a=rtpmap:96 SILK/16000\n" +
                    "a=rtpmap:9 G722/8000\n" +
                    "a=rtpmap:96 speex/32000\n" +
                    "a=rtpmap:96 speex/16000\n" +
                    "a=rtpmap:0 PCMU/8000\n" +
                    "a=rtpmap:8 PCMA/8000\n" +
                    "a=rtpmap:96 speex/8000\n" +
                    "a=rtpmap:4 G723/8000\n" +
                    "a=fmtp:4 annexa=no;bitrate=6.3\n" +
                    "a=rtpmap:96 telephone-event/8000\n" +
                    "a=rtcp-xr:voip-metrics\n";

    /**
     * The mocked phone number service returns this for any address string.
     */
    private final String TEST_NUMBER = "#123456789";

    @Before
    public void beforeEach()
        throws Exception
    {
        // The fixed salt is set before any service, provider or peer is created.
        Hasher.setSalt("1234567890");
        // initialise mocked dependencies
        initDependencies();

        // expectations for possibly called activators that we don't have to verify
        new SipActivatorExpectations(serviceMap);
        // The helper constructors only record expectations against serviceMap and the given mocks,
        // and nothing in the tests verifies them.
        new ProtocolProviderActivatorExpectations(serviceMap);
        new ProtocolMediaActivatorExpectations(serviceMap);
        new ConfigurationServiceExpectations(configurationService, global, user);
        new TransportManagerSipImplExpectations(transportManagerSip);

        // initialise the CallPeerSipImpl under test
        instantiateCallPeerSip();

        // minimum expectations for dependencies

        new Expectations()
        {{
            // minTimes = 0 keeps this stub optional, so tests that never read the status enum
            // still pass; it is recorded after the peer has been built.
            sourceProvider.getSipStatusEnum();
            result = sipStatus;
            minTimes = 0;
        }};
    }

    /**
     * Registers each service mock in a new ServiceMap; beforeEach needs it to run before any
     * activator expectations that read the map.
     */
    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(threadingService);
        serviceMap.put(analyticsService);
        serviceMap.put(mediaService);
        serviceMap.put(phoneNumberUtilsService);
        serviceMap.put(networkAddressManagerService);
        new Expectations()
        {{
            // With minTimes = 0, the number lookup may be made any number of times or not at all.
            phoneNumberUtilsService.extractPlainDnFromAddress(anyString);
            result = TEST_NUMBER;
            minTimes = 0;
        }};
    }

    /**
     * Sends the PFU response handler three responses in turn, 401, 200 and 488, and after each one
     * reads the private sendPictureFastUpdate flag. The EventPackageSupport parameter mocks that
     * class, so its static authentication handler is recorded rather than run.
     */
    @Test
    public void processPictureFastUpdate(
        @Mocked EventPackageSupport mockEventPackageSupport)
    throws OperationFailedException
    {

        // 401 response
        new Expectations()
        {{
            // For a 401, the test expects one call to the authentication challenge handler and the
            // retry flag to be set.
            sipResponse.getStatusCode();
            result = Response.UNAUTHORIZED;
        }};

        callPeerSip.processPictureFastUpdate(clientTransaction, sipResponse);

        // verify that the failed transaction triggers sending a second PFU
        assertTrue((boolean)Deencapsulation.getField(callPeerSip,
            "sendPictureFastUpdate"));

        // verify processAuthenticationChallenge
        new Verifications()
        {{
            EventPackageSupport.processAuthenticationChallenge(
                withInstanceOf(ProtocolProviderServiceSipImpl.class),
                withInstanceOf(ClientTransaction.class),
                withInstanceOf(Response.class),
                withInstanceOf(SipProvider.class));
            times = 1;
        }};

        // The new expectation replaces the recorded status code, so the second call sees 200.
        new Expectations()
        {{
            sipResponse.getStatusCode();
            result = Response.OK;
        }};

        callPeerSip.processPictureFastUpdate(clientTransaction, sipResponse);

        // verify that the successful transaction triggers sending a second PFU
        assertTrue((boolean)Deencapsulation.getField(callPeerSip,
            "sendPictureFastUpdate"));

        // verify processAuthenticationChallenge
        new Verifications()
        {{
            EventPackageSupport.processAuthenticationChallenge(
                withInstanceOf(ProtocolProviderServiceSipImpl.class),
                withInstanceOf(ClientTransaction.class),
                withInstanceOf(Response.class),
                withInstanceOf(SipProvider.class));
            times = 0;
        }};

        // For 488, the test expects the flag to be false, which also shows the handler clears it
        // and does not just leave it as set.
        new Expectations()
        {{
            sipResponse.getStatusCode();
            result = Response.NOT_ACCEPTABLE_HERE;
        }};

        callPeerSip.processPictureFastUpdate(clientTransaction, sipResponse);

        // verify that a 488 response does not trigger sending a second PFU
        assertFalse((boolean)Deencapsulation.getField(callPeerSip,
            "sendPictureFastUpdate"));

        // verify processAuthenticationChallenge
        new Verifications()
        {{
            EventPackageSupport.processAuthenticationChallenge(
                withInstanceOf(ProtocolProviderServiceSipImpl.class),
                withInstanceOf(ClientTransaction.class),
                withInstanceOf(Response.class),
                withInstanceOf(SipProvider.class));
            times = 0;
        }};

    }

    /**
     * A round trip through the setter and getter must give back the very same transaction
     * instance.
     */
    @Test
    public void testLatestInviteTransaction(
            @Mocked SIPTransaction transaction)
    {
        callPeerSip.setLatestInviteTransaction(transaction);
        SIPTransaction testedTransaction =
                (SIPTransaction) callPeerSip.getLatestInviteTransaction();
        assertSame(transaction, testedTransaction);
    }

    /**
     * Covers the three outcomes of getContact: the presence operation set resolves a contact, it
     * resolves null, or the provider has no presence operation set at all.
     */
    @Test
    public void testGetContact(
            @Mocked OperationSetPresenceSipImpl operationSetPresenceSip)
    {
        // A real contact built from the test address, used only for the identity check by
        // assertSame.
        ContactSipImpl expectedContact
                = new ContactSipImpl(address, sourceProvider);

        new Expectations()
        {{
            sourceProvider.getOperationSet(OperationSetPresence.class);
            result = operationSetPresenceSip;

            operationSetPresenceSip.resolveContactID(anyString);
            result = expectedContact;
        }};

        ContactSipImpl contactSip = (ContactSipImpl) callPeerSip.getContact();
        assertSame(expectedContact, contactSip);

        // make it return null contact
        new Expectations()
        {{
            sourceProvider.getOperationSet(OperationSetPresence.class);
            result = operationSetPresenceSip;

            operationSetPresenceSip.resolveContactID(anyString);
            result = null;
        }};
        contactSip = (ContactSipImpl) callPeerSip.getContact();
        assertNull(contactSip);

        // make it return null
        new Expectations()
        {{
            // With no presence operation set, getContact is expected to return null rather than
            // throw.
            sourceProvider.getOperationSet(OperationSetPresence.class);
            result = null;
        }};
        contactSip = (ContactSipImpl) callPeerSip.getContact();
        assertNull(contactSip);
    }

    /**
     * Installs the utility, contact list, service lookup and configuration helpers before the
     * lookup, and then only checks that at least one meta contact is found.
     */
    @Test
    public void testFindMetaContacts()
            throws ParseException
    {
        new UtilActivatorExpectations(serviceMap);
        new ContactListActivatorExpectations(serviceMap);
        new DummyServiceUtils(sourceProvider, operationPersistent);
        new ConfigurationUtilsExpectations(serviceMap);

        List<MetaContact> contactList = callPeerSip.findMetaContacts();

        new Verifications()
        {{
            assertFalse(contactList.isEmpty());
        }};
    }

    @Test
    public void testProcessReInvite(
            @Mocked SipMessageFactory sipMessageFactory)
        throws ParseException, OperationFailedException,
               SipException, InvalidArgumentException
    {
        // Stubs the transaction, request, response, dialog and header chain that all of the
        // process tests rely on.
        new CallPeerProcessExpectations();

        new Expectations()
        {{
            // return ok response
            sipMessageFactory.createResponse(Response.OK, sipRequest);
            // The recorded call uses the exact sipRequest instance, so only a 200 OK built for
            // that request returns the stubbed response.
            result = sipResponse;
        }};

        // process!
        callPeerSip.processReInvite(serverTransaction);

        // verify that the method actually did execute intended logic
        new Verifications()
        {{
            // The test passes when no error response goes out via sayErrorSilently and the peer
            // has not moved to FAILED.
            sourceProvider.sayErrorSilently(serverTransaction, anyInt);
            times = 0;
            assertNotEquals(CallPeerState.FAILED, callPeerSip.getState());
        }};
    }

    /**
     * EventPackageUtils is not stubbed here, so its real method runs against the mocked dialog,
     * and from CONNECTED the peer must still end DISCONNECTED.
     */
    @Test
    public void testProcessByeWithNotAliveDialog()
            throws ParseException, OperationFailedException,
                   SipException, InvalidArgumentException
    {
        new CallPeerProcessExpectations();

        callPeerSip.setState(CallPeerState.CONNECTED);

        // process!
        callPeerSip.processBye(serverTransaction);

        // verify that the method actually did execute intended logic
        new Verifications()
        {{
            assertEquals(CallPeerState.DISCONNECTED, callPeerSip.getState());
        }};
    }

    @Test
    public void testProcessByeWithAliveDialog()
            throws ParseException, SipException,
                   OperationFailedException, InvalidArgumentException
    {
        new CallPeerProcessExpectations();

        // Passing the class makes EventPackageUtils a partial mock, so only this recorded call is
        // replaced and it reports the dialog as still alive.
        new Expectations(EventPackageUtils.class)
        {{
            // keep the dialog alive after processing the BYE
            EventPackageUtils.processByeThenIsDialogAlive(sipDialog);
            result = true;
        }};

        callPeerSip.setState(CallPeerState.CONNECTED);

        // process!
        callPeerSip.processBye(serverTransaction);

        // verify that the method actually did execute intended logic
        new Verifications()
        {{
            assertEquals(CallPeerState.DISCONNECTED, callPeerSip.getState());
        }};
    }

    /**
     * A CANCEL for the latest INVITE, given as the server transaction, must take a CONNECTED peer
     * to DISCONNECTED.
     */
    @Test
    public void testProcessCancel()
            throws ParseException, SipException,
            OperationFailedException, InvalidArgumentException
    {
        new CallPeerProcessExpectations();

        callPeerSip.setState(CallPeerState.CONNECTED);
        callPeerSip.setLatestInviteTransaction(serverTransaction);

        // process!
        callPeerSip.processCancel(serverTransaction);

        // verify that the method actually did execute intended logic
        new Verifications()
        {{
            assertEquals(CallPeerState.DISCONNECTED, callPeerSip.getState());
        }};
    }

    @Test
    public void testProcessAck(
            @Mocked ServiceUtils serviceUtils)
            throws ParseException, SipException,
            OperationFailedException, InvalidArgumentException
    {
        new CallPeerProcessExpectations();

        callPeerSip.setState(CallPeerState.DISCONNECTED);
        // Partially mocks the peer, so that the verification below counts its real calls.
        new Expectations(callPeerSip) {};

        // process!
        callPeerSip.processAck(serverTransaction, sipRequest);
        // An ACK on a DISCONNECTED peer must bring it to CONNECTED.
        assertEquals(CallPeerState.CONNECTED, callPeerSip.getState());

        // verify that the method actually did execute logic in the case that
        // the call was not yet established
        new Verifications()
        {{
            callPeerSip.reevalRemoteHoldStatus();
            times = 1;
        }};
    }

    /**
     * A provisional response with the stubbed application/sdp content type must move a
     * DISCONNECTED peer into CONNECTING_WITH_EARLY_MEDIA.
     */
    @Test
    public void testProcessSessionProgress()
            throws ParseException, SipException,
                OperationFailedException, InvalidArgumentException
    {
        new CallPeerProcessExpectations();

        callPeerSip.setState(CallPeerState.DISCONNECTED);

        // process!
        callPeerSip.processSessionProgress(clientTransaction, sipResponse);

        // verify that the method actually did execute intended logic
        new Verifications()
        {{
            assertEquals(CallPeerState.CONNECTING_WITH_EARLY_MEDIA,
                    callPeerSip.getState());
        }};
    }

    /**
     * A 200 OK to the INVITE, received while in early media, must take the peer to CONNECTED.
     */
    @Test
    public void testProcessInviteOK()
            throws ParseException, SipException,
            OperationFailedException, InvalidArgumentException
    {
        new CallPeerProcessExpectations();

        callPeerSip.setState(CallPeerState.CONNECTING_WITH_EARLY_MEDIA);

        // process!
        callPeerSip.processInviteOK(clientTransaction, sipResponse);

        // verify that the method actually did execute logic from
        // ConnectingWithEarlyMedia state
        new Verifications()
        {{
            assertEquals(CallPeerState.CONNECTED, callPeerSip.getState());
        }};
    }

    /**
     * hangup must end in DISCONNECTED from each of six starting states. The dialog is set once and
     * the state is reset on each pass.
     */
    @Test
    public void testHangup()
            throws InvalidArgumentException, OperationFailedException,
                   SipException, ParseException
    {
        new CallPeerProcessExpectations();
        new CallPeerOperationExpectations();

        // test branches in CallPeerSipImpl.hangup() for significant states
        CallPeerState[] states =
                {
                        CallPeerState.CONNECTED,
                        CallPeerState.DISCONNECTED,
                        CallPeerState.CONNECTING_WITH_EARLY_MEDIA,
                        CallPeerState.CONNECTING,
                        CallPeerState.BUSY,
                        CallPeerState.INCOMING_CALL
                };

        callPeerSip.setDialog(sipDialog);
        for (CallPeerState state : states)
        {
            callPeerSip.setState(state);
            // handle incoming calls differently
            if (state.equals(CallPeerState.INCOMING_CALL))
                callPeerSip.setLatestInviteTransaction(serverTransaction);
            else
                callPeerSip.setLatestInviteTransaction(clientTransaction);
            // process
            callPeerSip.hangup();
            new Verifications()
            {{
                assertEquals(CallPeerState.DISCONNECTED,
                            callPeerSip.getState());
            }};
        }
    }

    /**
     * preAnswer runs in six states with the same server transaction, and the offer has to be
     * preprocessed in each one.
     */
    @Test
    public void testPreAnswer()
            throws InvalidArgumentException, OperationFailedException,
                   SipException, ParseException
    {
        new CallPeerProcessExpectations();
        new CallPeerOperationExpectations();

        // test branches in CallPeerSipImpl.preAnswer() for significant states
        CallPeerState[] states =
                {
                        CallPeerState.CONNECTED,
                        CallPeerState.DISCONNECTED,
                        CallPeerState.CONNECTING_WITH_EARLY_MEDIA,
                        CallPeerState.CONNECTING,
                        CallPeerState.BUSY,
                        CallPeerState.INCOMING_CALL
                };
        callPeerSip.setLatestInviteTransaction(serverTransaction);
        for (CallPeerState state : states)
        {
            callPeerSip.setState(state);
            callPeerSip.preAnswer();
        }

        // we check preAnswer() processed the offer in every state
        new Verifications()
        {{
            mediaHandlerSip.preProcessOffer(anyString);
            // times equals the array length, 6, so exactly one preProcessOffer call per preAnswer
            // is allowed.
            times = states.length;
        }};
    }

    /**
     * CONNECTED is left out of this list. For the five states that remain, answer must send
     * exactly one response each, five in all, and raise no error.
     */
    @Test
    public void testAnswer()
            throws InvalidArgumentException, OperationFailedException,
                   SipException, ParseException
    {
        new CallPeerProcessExpectations();
        new CallPeerOperationExpectations();

        // test branches in CallPeerSipImpl.answer() for significant states
        CallPeerState[] states =
                {
                        CallPeerState.DISCONNECTED,
                        CallPeerState.CONNECTING_WITH_EARLY_MEDIA,
                        CallPeerState.CONNECTING,
                        CallPeerState.BUSY,
                        CallPeerState.INCOMING_CALL
                };
        callPeerSip.setLatestInviteTransaction(serverTransaction);
        for (CallPeerState state : states)
        {
            callPeerSip.setState(state);
            callPeerSip.answer();
            // only incoming call has to change state
            if (state.equals(CallPeerState.INCOMING_CALL))
            {
                assertEquals(CallPeerState.CONNECTED, callPeerSip.getState());
            }
            else
            {
                assertEquals(state, callPeerSip.getState());
            }
        }

        // we check answer() sent a response in every state without errors
        new Verifications()
        {{
            serverTransaction.sendResponse(withInstanceOf(Response.class));
            times = states.length;
            sourceProvider.sayErrorSilently(serverTransaction, anyInt); times = 0;
        }};
    }

    /**
     * Runs putOnHold over every hold state, first putting the peer on hold and then taking it off,
     * and compares each result with a table.
     */
    @Test
    public void testPutOnHold()
            throws InvalidArgumentException,
                   OperationFailedException, SipException, ParseException
    {
        new CallPeerProcessExpectations();
        new CallPeerOperationExpectations();

        // These starting states pair index by index with both expected arrays, so the three arrays
        // must keep the same length and order.
        CallPeerState[] states =
                {
                        CallPeerState.ON_HOLD_MUTUALLY,
                        CallPeerState.ON_HOLD_LOCALLY,
                        CallPeerState.ON_HOLD_REMOTELY,
                        CallPeerState.CONNECTED
                };

        // Taking a peer off hold: MUTUALLY becomes REMOTELY and LOCALLY becomes CONNECTED, while
        // REMOTELY and CONNECTED stay as they are.
        CallPeerState[] expectedOffHold =
                {
                        CallPeerState.ON_HOLD_REMOTELY,
                        CallPeerState.CONNECTED,
                        states[2],
                        states[3]
                };

        // Putting a peer on hold: REMOTELY becomes MUTUALLY and CONNECTED becomes LOCALLY, while
        // the two states already held locally stay as they are.
        CallPeerState[] expectedOnHold =
                {
                        states[0],
                        states[1],
                        CallPeerState.ON_HOLD_MUTUALLY,
                        CallPeerState.ON_HOLD_LOCALLY
                };
        // The transaction and dialog are set once and serve both passes of putOnHoldTest.
        callPeerSip.setLatestInviteTransaction(serverTransaction);
        callPeerSip.setDialog(sipDialog);
        // test branches in putOnHold() for
        // (1) putting on hold
        putOnHoldTest(true, states, expectedOnHold);
        // (2) taking off hold
        putOnHoldTest(false, states, expectedOffHold);
    }

    /**
     * invite must send its request exactly once through the client transaction that the mocked
     * provider returns, and read the Contact header once.
     */
    @Test
    public void testInvite()
            throws InvalidArgumentException,
            OperationFailedException, SipException, ParseException
    {
        new CallPeerProcessExpectations();
        new CallPeerOperationExpectations();

        callPeerSip.setLatestInviteTransaction(clientTransaction);

        callPeerSip.invite();

        // ensure that correct transaction has been sent
        new Verifications()
        {{
            clientTransaction.sendRequest();
            times = 1;

            sipRequest.getHeader(SIPHeaderNames.CONTACT);
            times = 1;
        }};
    }

    /**
     * Order matters: the provider must exist before the operation set and the mocker's
     * expectations, and address and sipUri are read only after setExpectations. The call is built
     * from the operation set, and the peer from the call.
     */
    private void instantiateCallPeerSip()
        throws ParseException
    {
        sourceProvider = new ProtocolProviderServiceSipImpl();
        operationSet = new OperationSetBasicTelephonySipImpl(sourceProvider);
        new ProtocolProviderServiceMocker().setExpectations(sourceProvider, sipProvider, addressFactory);
        new Expectations()
        {{
            // return translations for the state names
            resourceManagementService.getI18NString(anyString);
            // JMockit returns successive results in order, so the first lookup gets "No Name", the
            // sixth "Offline", and any later lookup repeats "Offline".
            result = "No Name";
            result = "Initiating call";
            result = "Connecting";
            result = "Connecting";
            result = "Connecting";
            result = "Offline";
            minTimes = 0;

            // Chains the constructor's transaction to a dialog, remote party, address and URI
            // whose string form is the fixed value below.
            mockTransaction.getDialog();
            result = mockDialog;
            minTimes = 0;

            mockDialog.getRemoteParty();
            result = mockAddress;
            minTimes = 0;

            mockAddress.getURI();
            result = mockUri;
            minTimes = 0;

            mockUri.toString();
            result = "<sip:*88@some.where>";
            minTimes = 0;
        }};
        address = ProtocolProviderServiceMocker.getAddress();
        sipUri = ProtocolProviderServiceMocker.getSipUri();
        sipStatus = new SipStatusEnum("resources/images/protocol/sip");
        callSipImpl = new CallSipImpl(operationSet);

        // The peer takes the test address, the new call, the mocked transaction and the provider's
        // default JAIN SIP provider.
        callPeerSip = new CallPeerSipImpl(address, callSipImpl, mockTransaction,
                sourceProvider.getDefaultJainSipProvider());
    }

    /**
     * Stubs for the SIP message flow. Every one has minTimes = 0, so any test may use any subset.
     * As an inner class, it records against the enclosing test's mock fields.
     */
    final class CallPeerProcessExpectations
        extends Expectations
    {
        public CallPeerProcessExpectations()
                throws OperationFailedException, SipException,
                    InvalidArgumentException
        {
            // behaviour of Transactions and Requests
            serverTransaction.getRequest();
            result = sipRequest;
            minTimes = 0;

            serverTransaction.getDialog();
            result = sipDialog;
            minTimes = 0;

            clientTransaction.getDialog();
            result = sipDialog;
            minTimes = 0;

            clientTransaction.getRequest();
            result = sipRequest;
            minTimes = 0;

            // anyInt means every status code yields the same sipResponse mock.
            sipRequest.createResponse(anyInt);
            result = sipResponse;
            minTimes = 0;

            sipRequest.getRequestURI();
            result = sipUri;
            minTimes = 0;

            // CALL_ID, REASON and CONTENT_TYPE return null on requests, so the peer sees requests
            // without them, while responses do carry a content type.
            sipRequest.getHeader(SIPHeaderNames.CALL_ID);
            result = null;
            minTimes = 0;

            sipRequest.getHeader(SIPHeaderNames.REASON);
            result = null;
            minTimes = 0;

            sipRequest.getHeader(SIPHeaderNames.CONTACT);
            result = contactHeader;
            minTimes = 0;

            sipRequest.getHeader(SIPHeaderNames.CSEQ);
            result = cSeqHeader;
            minTimes = 0; // can be called before processing starts

            sipRequest.getHeader(SIPHeaderNames.CONTENT_TYPE);
            result = null;
            minTimes = 0;

            // behaviour of responses
            sipResponse.getHeader(SIPHeaderNames.CONTACT);
            result = contactHeader;
            minTimes = 0;

            sipResponse.getHeader(SIPHeaderNames.VIA);
            result = viaHeader;
            minTimes = 0;

            sipResponse.getHeader(SIPHeaderNames.FROM);
            result = fromHeader;
            minTimes = 0;

            sipResponse.getHeader(SIPHeaderNames.CONTENT_TYPE);
            result = contentTypeHeader;
            minTimes = 0;

            sipResponse.getHeader(SIPHeaderNames.CSEQ);
            result = cSeqHeader;
            minTimes = 0;

            // The response reports a body length of 123 through the stubbed header, with the type
            // application/sdp from the two stubs below.
            sipResponse.getContentLength();
            result = contentLengthHeader;
            minTimes = 0;

            // dialog and transaction behaviour
            sipDialog.createAck(anyInt);
            result = sipRequest;
            minTimes = 0;

            sipDialog.createRequest(anyString);
            result = sipRequest;
            minTimes = 0;

            // behaviour of the headers
            contentLengthHeader.getContentLength();
            result = 123;
            minTimes = 0;

            contentTypeHeader.getContentType();
            result = "application";
            minTimes = 0;

            contentTypeHeader.getContentSubType();
            result = "sdp";
            minTimes = 0;

            // a random sequence number should lead to testing
            // all cases over time
            cSeqHeader.getSeqNumber();
            // The random value is drawn once, when the expectation is recorded, so it is fixed
            // within one test and varies from 0 to 999 between runs.
            result = new Random().nextInt(1000);
            minTimes = 0;

            // Every CSeq header reports INVITE as its method, for requests and responses alike.
            cSeqHeader.getMethod();
            result = Request.INVITE;
            minTimes = 0;

            // behaviour of the source sipprovider
            sourceProvider.getAddressFactory();
            result = addressFactory;
            minTimes = 0;

            sourceProvider.getHeaderFactory();
            result = headerFactory;
            minTimes = 0;

            // The cast picks the SipURI overload, and withInstanceOf matches any SipUri argument.
            sourceProvider.getContactHeader((SipURI)withInstanceOf(SipUri.class));
            result = contactHeader;
            minTimes = 0;

            sourceProvider.getSipCommUserAgentHeader();
            result = userAgentHeader;
            minTimes = 0;

            // behaviour of the mediahandler
            mediaHandlerSip.createOffer();
            result = offer;
            minTimes = 0;
        }
    }

    /**
     * Stubs for outgoing operations such as invite, hangup and answer, used together with
     * CallPeerProcessExpectations.
     */
    final class CallPeerOperationExpectations
            extends Expectations
    {
        public CallPeerOperationExpectations()
            throws SipException, OperationFailedException
        {
            // Passing the class partially mocks SdpUtils, so only getContentAsString is replaced
            // and other SdpUtils methods run for real.
            super(SdpUtils.class);
            sourceProvider.getLocalViaHeaders(address);
            // The provider gives a single Via header for the test address.
            result = Arrays.asList(viaHeader);
            minTimes = 0;

            clientTransaction.createCancel();
            result = sipRequest;
            minTimes = 0;

            sipDialog.getRemoteParty();
            result = address;
            minTimes = 0;

            // Any new request gets clientTransaction, so the sends from invite and hangup go
            // through the mock that testInvite checks.
            sipProvider.getNewClientTransaction(
                withInstanceOf(Request.class));
            result = clientTransaction;
            minTimes = 0;

            SdpUtils.getContentAsString(sipRequest);
            result = offer;
            minTimes = 0;
        }
    }

    /**
     * Records an exact count of isLocallyOnHold calls, one per state, returning the requested hold
     * flag.
     */
    final class PutOnHoldExpectations
            extends Expectations
    {
        public PutOnHoldExpectations(
                boolean onHold, int expectedTimes)
        {
            // Partially mocks the peer, so that PutOnHoldVerifications counts its real calls.
            super(callPeerSip);
            mediaHandlerSip.isLocallyOnHold();
            result = onHold;
            times = expectedTimes;
        }
    }

    /**
     * Requires setLocallyOnHold with the same flag and reevalLocalHoldStatus each exactly
     * expectedTimes, once per putOnHold call.
     */
    final class PutOnHoldVerifications
            extends Verifications
    {
        public PutOnHoldVerifications(
                boolean onHold, int expectedTimes)
        {
            mediaHandlerSip.setLocallyOnHold(onHold);
            times=expectedTimes;
            callPeerSip.reevalLocalHoldStatus();
            times = expectedTimes;
        }
    }

    /**
     * Records the hold expectations, drives putOnHold from each starting state, and verifies the
     * counts afterwards. For example, with onHold true, index 2 starts ON_HOLD_REMOTELY and must
     * end ON_HOLD_MUTUALLY.
     */
    private void putOnHoldTest(
            boolean onHold, CallPeerState[] states, CallPeerState[] expectedStates)
        throws OperationFailedException
    {
        new PutOnHoldExpectations(onHold, states.length);

        for (int ii = 0; ii < states.length; ii ++)
        {
            // The state is set directly before each call, so one pass's result never becomes the
            // next pass's starting state.
            callPeerSip.setState(states[ii]);
            callPeerSip.putOnHold(onHold);
            assertEquals(expectedStates[ii], callPeerSip.getState());
        }

        new PutOnHoldVerifications(onHold, states.length);
    }
}
