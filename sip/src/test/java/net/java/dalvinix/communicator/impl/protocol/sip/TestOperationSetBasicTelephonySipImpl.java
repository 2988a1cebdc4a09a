/*
 * Drives OperationSetBasicTelephonySipImpl through JUnit 4 with JMockit, with the SIP stack
 * objects, platform services and collaborators all mocked. beforeEach gives Hasher a fixed salt
 * and fills a ServiceMap with the mocked services. It then records activator, configuration and
 * network expectations and builds a real ProtocolProviderServiceSipImpl, which it wraps in the
 * operation set, initializes and registers. Tests that create or send requests first call
 * mockCallDependencies, so request and transaction creation hands back the shared sipRequest,
 * sipDialog and clientTransaction mocks. The inner Expectations classes record mostly optional
 * results (minTimes = 0), so one set of mocks can serve every request method or response code that
 * a test loops over.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.address.AddressImpl;
import gov.nist.javax.sip.address.SipUri;
import gov.nist.javax.sip.header.CSeq;
import gov.nist.javax.sip.header.CallID;
import gov.nist.javax.sip.header.From;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.header.Warning;
import gov.nist.javax.sip.message.SIPRequest;
import gov.nist.javax.sip.message.SIPResponse;
import gov.nist.javax.sip.stack.SIPDialog;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;

import javax.sip.ClientTransaction;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.message.Request;
import javax.sip.message.Response;

import junit.framework.TestCase;

import mockit.Delegate;
import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.netaddr.NetworkAddressManagerServiceImpl;
import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.HeaderFactoryExpectations;
import net.java.dalvinix.communicator.impl.unittest.NetworkAddressManagerServiceExpectations;
import net.java.dalvinix.communicator.impl.unittest.ProtocolMediaActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.impl.version.VersionServiceImpl;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.SecurityAuthority;
import net.java.dalvinix.communicator.service.protocol.media.MediaAwareCallConference;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Hasher;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.version.Version;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * JUnit test cases for the OperationSetBasicTelephonySipImpl class using JMockits to Mock
 * the Jain SIP objects.
 */
@RunWith(JMockit.class)
public class TestOperationSetBasicTelephonySipImpl
{
    /**
     * Mocked services and SIP objects shared by every test; the service mocks are also put into
     * serviceMap, where the activator expectations hand them out.
     */
    @Mocked ConfigurationServiceImpl configurationService;
    @Mocked ClassOfServiceService classOfService;
    @Mocked ResourceManagementServiceImpl resourceManagementService;
    @Mocked NetworkAddressManagerServiceImpl networkAddressManagerService;
    @Mocked VersionServiceImpl versionService;
    @Mocked AnalyticsService analyticsService;
    @Mocked ThreadingServiceImpl threadingService;
    @Mocked MediaService mediaService;
    @Mocked PhoneNumberUtilsService phoneNumberUtilsService;
    /**
     * global and user are two separate mocks of one interface, passed to
     * ConfigurationServiceExpectations as the global and user scopes.
     */
    @Mocked ScopedConfigurationService global;
    @Mocked ScopedConfigurationService user;
    @Mocked SecurityAuthority securityAuthority;
    @Mocked SipProvider sipProvider;

    @Mocked AddressFactoryImpl addressFactory;
    @Mocked HeaderFactoryImpl headerFactory;
    /**
     * CallExpectations makes its getContactAddress return the test address for any SipUri.
     */
    @Mocked SipRegistrarConnection sipRegistrarConnection;
    @Mocked ClientTransaction clientTransaction;
    @Mocked ServerTransaction serverTransaction;
    @Mocked SIPDialog sipDialog;
    @Mocked SIPRequest sipRequest;
    @Mocked SIPResponse sipResponse;
    @Mocked CallPeerMediaHandlerSipImpl mediaHandlerSip;
    @Mocked Version version;
    /**
     * Tests record getActiveCalls and findCallPeer results here to decide which calls and peers
     * the operation set sees.
     */
    @Mocked ActiveCallsRepositorySipImpl callsRepositorySip;
    @Mocked Request request;
    /**
     * stubOutClassInitialization skips the static initializer of ConfigurationUtils, so its static
     * methods can be recorded without that initializer running.
     */
    @Mocked(stubOutClassInitialization=true) ConfigurationUtils configUtils;
    @Mocked SipStackSharing stackSharing;

    /**
     * Written by the TimerScheduler MockUp in test491ResponseTimer; holds the delay of the most
     * recent schedule call instead of starting a real timer.
     */
    private long timerDelay;
    /**
     * Stays null until mockCallDependencies assigns it, so any test that calls address.toString()
     * must call mockCallDependencies first.
     */
    private AddressImpl address;

    private ProtocolProviderServiceSipImpl sourceProvider;
    /**
     * The object under test; built in instantiateOperationSetBasicTelephonySipImpl around
     * sourceProvider before the provider is initialized.
     */
    private OperationSetBasicTelephonySipImpl operation;
    private ServiceMap serviceMap;

    /**
     * Runs before each test; every expectation is recorded before the provider and operation set
     * are built, because construction, initialize and register already call the mocked services.
     */
    @Before
    public void beforeEach() throws ParseException, OperationFailedException,
            UnknownHostException
    {
        Hasher.setSalt("1234567890");
        // The map must be filled before SipActivatorExpectations and the other activator
        // expectations read it.
        initServiceMap();
        new SipActivatorExpectations(serviceMap);

        new ConfigurationServiceExpectations(configurationService, global, user);
        new ProtocolProviderActivatorExpectations(serviceMap);
        new ProtocolMediaActivatorExpectations(serviceMap);
        new NetworkAddressManagerServiceExpectations(networkAddressManagerService);

        new Expectations()
        {{
            // Optional (minTimes = 0), so tests that never check whether the phone service is
            // enabled do not fail.
            ConfigurationUtils.isPhoneServiceEnabled(); result = true; minTimes = 0;
        }};
        instantiateOperationSetBasicTelephonySipImpl();
    }

    /**
     * Collects the mocked services in one ServiceMap so the activator expectations can serve them
     * to the code under test.
     */
    private void initServiceMap()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(classOfService);
        serviceMap.put(networkAddressManagerService);
        serviceMap.put(versionService);
        serviceMap.put(analyticsService);
        serviceMap.put(threadingService);
        serviceMap.put(mediaService);
        serviceMap.put(phoneNumberUtilsService);
    }

    /**
     * Places an outgoing call to the test address in a new conference; the Contact header is
     * recorded on sipRequest because the returned request is read after it is sent, and the test
     * only checks that a Call comes back.
     */
    @Test
    public void testCreateCall() throws OperationFailedException,
            ParseException, InvalidArgumentException, SipException
    {
        mockCallDependencies();

        new Expectations()
        {{
            sipRequest.getHeader("Contact");
            result = HeaderFactoryExpectations.getContactHeader();
        }};

        MediaAwareCallConference callConference = new MediaAwareCallConference();
        Call call = operation.createCall(
            address.toString(), address.getDisplayName(), callConference);
        TestCase.assertNotNull(call);
    }

    /**
     * Nothing is recorded on the repository, so the test expects an empty iterator and checks that
     * the operation set asked the repository for its active calls.
     */
    @Test
    public void testGetActiveCalls()
    {
        Iterator<CallSipImpl> iterator = operation.getActiveCalls();

        new Verifications()
        {{
            Assert.assertFalse(iterator.hasNext());
            callsRepositorySip.getActiveCalls();
        }};
    }

    /**
     * Sends one RequestEvent per method in requestMethods through processRequest and expects each
     * to report itself processed.
     */
    @Test
    public void testProcessRequest(
            @Mocked RequestEvent request,
            @Mocked CallPeerSipImpl callPeerSip)
            throws InvalidArgumentException, OperationFailedException,
            ParseException, SipException
    {
        String[] requestMethods =
            new String[] {"INVITE", "ACK", "BYE", "CANCEL", "REFER", "NOTIFY"};

        mockCallDependencies();
        // Changes the shared Event header that ProcessExpectations returns, so NOTIFY requests
        // carry the event type "refer".
        HeaderFactoryExpectations.getEventHeader().setEventType("refer");
        new ProcessExpectations();

        new Expectations()
        {{
            // A confirmed dialog and a From header on the response let the in-dialog handlers go
            // past their state checks.
            sipDialog.getState(); result = DialogState.CONFIRMED;
            sipResponse.getHeader(From.NAME); result = new From();
            sipRequest.getHeader(CallID.NAME);
            result = HeaderFactoryExpectations.getCallIDHeader();
        }};

        for(String requestMethod: requestMethods)
        {
            // Recorded fresh on each pass, so the shared sipRequest reports the current
            // requestMethod and the dialog resolves to callPeerSip.
            new RequestExpectations(request, callPeerSip, requestMethod);
            boolean processed = operation.processRequest(request);

            new Verifications()
            {{
                Assert.assertTrue(
                    "Request wasn't processed for method: " + requestMethod,
                    processed);
            }};
        }
    }

    /**
     * Expects processTransactionTerminated to return false, meaning the operation set does not
     * handle this event.
     */
    @Test
    public void testProcessTransactionTerminated(
            @Mocked TransactionTerminatedEvent transactionTerminatedEvent)
    {
        Assert.assertFalse(
            "Shouldn't process TerminatedTransaction",
            operation.processTransactionTerminated(transactionTerminatedEvent));
    }

    /**
     * Feeds one ResponseEvent per status code in responseCodes, covering success, authentication,
     * provisional, redirect and error responses, and expects each to be handled.
     */
    @Test
    public void testProcessResponse(
            @Mocked ResponseEvent response,
            @Mocked CallPeerSipImpl callPeerSip)
            throws InvalidArgumentException, OperationFailedException,
            ParseException, SipException
    {
        int[] responseCodes =
            new int[] {200, 401, 407, 202, 400, 481, 486, 100, 603, 180, 183,
                600, 487, 302, 301, 491, 403, 500, 503};

        mockCallDependencies();
        new Expectations()
        {{
            // A Warning header on the response and a Contact header for requests both sit on the
            // shared mocks for whichever response paths read them.
            sipResponse.getHeader(Warning.NAME); result = new Warning();
            sipResponse.getHeader("Contact");
            result = HeaderFactoryExpectations.getContactHeader();
        }};
        new ProcessExpectations();

        for (int responseCode: responseCodes)
        {
            // Each code gets its own recorded event and CSeq; setDependencies then sets the CSeq
            // method to REFER for 202 and to INVITE for every other code.
            ResponseExpectations expectations
                = new ResponseExpectations(response, callPeerSip, responseCode);
            expectations.setDependencies(responseCode);
            boolean processed = operation.processResponse(response);

            new Verifications()
            {{
                Assert.assertTrue(
                    "Response wasn't processed for code: " + responseCode,
                    processed);
            }};
        }
    }

    /**
     * Checks the retry delay chosen after a 491 Request Pending response: when the dialog was
     * first a server dialog the delay must fall in 0 to 2000 ms, otherwise in 2100 to 4000 ms.
     */
    @Test
    public void test491ResponseTimer(
            @Mocked ResponseEvent response, @Mocked CallPeerSipImpl callPeerSip)
            throws InvalidArgumentException, ParseException
    {
        ResponseExpectations expectations
            = new ResponseExpectations(response, callPeerSip, Response.REQUEST_PENDING);
        expectations.setDependencies(Response.REQUEST_PENDING);

        // Replaces TimerScheduler.schedule so the task never runs and its delay is only stored in
        // timerDelay for the assertions.
        new MockUp<TimerScheduler>()
        {
            @Mock
            public synchronized void schedule(TimerTask task, long delay)
            {
                timerDelay = delay;
            }
        };

        // The server-side branch is tried first; the second processResponse call re-records
        // isInitiallyServer as false to reach the client-side range.
        new Expectations(){{ sipDialog.isInitiallyServer(); result=true; }};
        operation.processResponse(response);

        Assert.assertTrue(timerDelay >= 0);
        Assert.assertTrue(timerDelay <= 2000);

        new Expectations(){{ sipDialog.isInitiallyServer(); result=false; }};
        operation.processResponse(response);

        // The delay is chosen at random, so only its bounds are asserted; for example 2100, 3050
        // and 4000 pass here, while 2050 fails.
        Assert.assertTrue(timerDelay >= 2100);
        Assert.assertTrue(timerDelay <= 4000);
    }

    /**
     * Simulates a client transaction timeout on an INVITE whose dialog maps to callPeerSip, and
     * expects processTimeout to report it as handled.
     */
    @Test
    public void testProcessTimeout(
            @Mocked TimeoutEvent timeoutEvent,
            @Mocked CallPeerSipImpl callPeerSip)
    {
        new TimeoutExpectations(timeoutEvent, callPeerSip);
        Assert.assertTrue(
            "Failed to process TimeoutEvent", operation.processTimeout(timeoutEvent));
    }

    @Test
    public void testProcessIOException(@Mocked IOExceptionEvent event)
    {
        // Recorded without minTimes, so JMockit requires the handler to read both the host and the
        // port of the event at least once.
        new Expectations()
        {{
            event.getHost(); event.getPort();
        }};

        Assert.assertTrue(
            "Failed to process IOException", operation.processIOException(event));
    }

    /**
     * A terminated dialog that maps to a known peer must be reported as processed, and that peer
     * must be moved to DISCONNECTED.
     */
    @Test
    public void testProcessDialogTerminated(
            @Mocked DialogTerminatedEvent event,
            @Mocked CallPeerSipImpl callPeerSip)
    {
        new Expectations()
        {{
            event.getDialog();
            result = sipDialog;
            callsRepositorySip.findCallPeer(sipDialog); result = callPeerSip;
        }};

        boolean processed = operation.processDialogTerminated(event);

        new Verifications()
        {{
            Assert.assertTrue("Failed to process terminated dialog", processed);
            callPeerSip.setState(CallPeerState.DISCONNECTED);
        }};
    }

    /**
     * One active call with one peer; after shutdown the verification expects that peer to be hung
     * up.
     */
    @Test
    public void testShutdown(
            @Mocked CallPeerSipImpl callPeerSip, @Mocked CallSipImpl callSip)
            throws OperationFailedException
    {
        // Single-element lists, so the iterators recorded below yield exactly one call and one
        // peer.
        List<CallSipImpl> callList = Collections.singletonList(callSip);
        List<CallPeerSipImpl> peerList = Collections.singletonList(callPeerSip);

        new Expectations()
        {{
            callsRepositorySip.getActiveCalls(); result = callList.iterator();
            callSip.getCallPeers(); result = peerList.iterator();
        }};

        operation.shutdown();

        new Verifications()
        {{
            operation.hangupCallPeer(callPeerSip);
        }};
    }

    /**
     * isSecure is expected to ask the peer's media handler whether its media is secure.
     */
    @Test
    public void testIsSecure(@Mocked CallPeerSipImpl callPeerSip)
    {
        new Expectations(){{ callPeerSip.getMediaHandler(); result=mediaHandlerSip; }};
        operation.isSecure(callPeerSip);

        new Verifications()
        {{
            mediaHandlerSip.isSecure();
        }};
    }

    /**
     * Both peers share sipDialog; transfer is expected to put each peer on hold and send the
     * request built from the dialog through sendInDialogRequest.
     */
    @Test
    public void testTransfer(
            @Mocked CallPeerSipImpl transferee,
            @Mocked CallPeerSipImpl transferTarget)
            throws OperationFailedException, SipException, ParseException,
            InvalidArgumentException
    {
        mockCallDependencies();
        new Expectations()
        {{
            // The target's address string is what the transfer request refers to; the transferee's
            // dialog and provider are used for sending.
            transferTarget.getAddress(); result = address.toString();
            transferTarget.getDialog(); result = sipDialog;
            transferee.getDialog(); result = sipDialog;
            transferee.getJainSipProvider(); result = sipProvider;
            sipRequest.getHeader(CallID.NAME);
            result = HeaderFactoryExpectations.getCallIDHeader();
        }};

        operation.transfer(transferee, transferTarget);

        new Verifications()
        {{
            operation.putOnHold(transferee);
            operation.putOnHold(transferTarget);
            sourceProvider.sendInDialogRequest(sipProvider, sipRequest, sipDialog);
        }};
    }

    /**
     * The response handler is mocked so no real handler code runs; parkCall must send its
     * in-dialog request over the peer's provider and dialog.
     */
    @Test
    public void testParkCall(
            @Mocked CallPeerSipImpl callPeerSip,
            @Mocked OperationSetBasicTelephonySipImpl.ResponseHandler responseHandler)
            throws OperationFailedException, ParseException, SipException,
            InvalidArgumentException
    {
        mockCallDependencies();

        new Expectations()
        {{
            callPeerSip.getDialog(); result = sipDialog;
            callPeerSip.getJainSipProvider(); result = sipProvider;
            // A CSeq header on the created request, for the park flow to read.
            sipRequest.getHeader(CSeq.NAME); result = new CSeq();
            sipRequest.getHeader(CallID.NAME);
            result = HeaderFactoryExpectations.getCallIDHeader();
        }};

        operation.parkCall(callPeerSip, address.toString(), responseHandler);

        new Verifications()
        {{
            sourceProvider.sendInDialogRequest(sipProvider, sipRequest, sipDialog);
        }};
    }

    /**
     * The same call mock is listed twice, so reinviteAllCalls must call reInvite once per entry,
     * two times in all.
     */
    @Test
    public void testReInviteAllCalls(@Mocked CallSipImpl callSip)
            throws OperationFailedException
    {
        List<CallSipImpl> callList = Arrays.asList(callSip, callSip);

        new Expectations()
        {{
            callsRepositorySip.getActiveCalls(); result = callList.iterator();
        }};

        operation.reinviteAllCalls();

        new Verifications()
        {{
            callSip.reInvite(); times=callList.size();
        }};
    }


    /**
     * Order matters: the operation set is built around the bare provider, then the provider's
     * expectations are recorded, and only then does the provider initialize with the test account
     * and register with the mocked authority.
     */
    private void instantiateOperationSetBasicTelephonySipImpl()
            throws ParseException, OperationFailedException
    {
        sourceProvider = new ProtocolProviderServiceSipImpl();

        operation = new OperationSetBasicTelephonySipImpl(sourceProvider);

        new ProtocolProviderServiceMocker().setExpectations(sourceProvider, sipProvider, addressFactory);

        sourceProvider.initialize(
            ProtocolProviderServiceMocker.getAddress().toString(),
            ProtocolProviderServiceMocker.getAccountID());
        sourceProvider.register(securityAuthority);
    }

    /**
     * Sets the shared address and records utility, header factory and call expectations; it must
     * run before any test code that reads address or builds requests.
     */
    private void mockCallDependencies()
            throws ParseException, InvalidArgumentException,
            OperationFailedException, SipException
    {
        address = ProtocolProviderServiceMocker.getAddress();
        new UtilActivatorExpectations(serviceMap);
        // The header factory expectations are tied to this provider and address, so headers they
        // create refer to the test account.
        new HeaderFactoryExpectations(headerFactory, sourceProvider, address);
        new CallExpectations();
    }

    /**
     * Optional results that let call setup run on mocks: new client transactions, call IDs,
     * contact addresses and requests created from the dialog all resolve to the shared mocks.
     */
    final class CallExpectations extends Expectations
    {
        /**
         * Fixed SDP text returned by the mocked media handler's createOffer in place of a
         * negotiated offer.
         */
        final String offer = "v=0\n" +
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

        public CallExpectations() throws OperationFailedException, SipException
        {
            // withInstanceOf matches any AddressImpl argument, so every Via header lookup for an
            // address gets the same prepared headers.
            sourceProvider.getLocalViaHeaders((Address)withInstanceOf(AddressImpl.class));
            result = HeaderFactoryExpectations.getLocalViaHeaders(); minTimes = 0;

            versionService.getCurrentVersion(); result = version; minTimes = 0;
            sipRegistrarConnection.getContactAddress((SipURI)withInstanceOf(SipUri.class));
            result = address; minTimes = 0;
            sipProvider.getNewClientTransaction((Request)withInstanceOf(Request.class));
            result = clientTransaction; minTimes = 0;
            sipProvider.getNewCallId(); result = new CallID(); minTimes = 0;
            serverTransaction.getDialog(); result = sipDialog; minTimes = 0;
            serverTransaction.getRequest(); result = sipRequest; minTimes = 0;
            clientTransaction.getDialog(); result = sipDialog; minTimes = 0;
            clientTransaction.getRequest(); result = sipRequest; minTimes = 0;
            sipRequest.getRequestURI(); result = address.getURI(); minTimes = 0;
            // A null raw body means requests built in these tests carry no content to parse.
            sipRequest.getRawContent(); result = null; minTimes = 0;
            mediaHandlerSip.createOffer(); result = offer; minTimes = 0;
            sipDialog.getRemoteParty(); result = address; minTimes = 0;
            sipDialog.getCallId(); result = HeaderFactoryExpectations.getCallIDHeader(); minTimes = 0;
            // Any method name passed to createRequest yields the shared sipRequest, so in-dialog
            // requests can be verified against that one mock.
            sipDialog.createRequest(anyString); result = sipRequest; minTimes = 0;
        }
    }

    /**
     * Optional header and transaction results used while requests and responses are processed;
     * each is recorded with minTimes = 0 so paths that skip it still pass.
     */
    final class ProcessExpectations extends Expectations
    {
        public ProcessExpectations() throws SipException
        {
            sipRequest.getHeader("Replaces"); minTimes = 0;
            sipRequest.getHeader("Reason"); minTimes = 0;
            sipRequest.getHeader("Refer-To");
                result = HeaderFactoryExpectations.getReferToHeader(); minTimes = 0;
            sipRequest.getHeader("Event");
                result = HeaderFactoryExpectations.getEventHeader(); minTimes = 0;
            sipRequest.getContentLength();
                result = HeaderFactoryExpectations.getContentLengthHeader(); minTimes = 0;
            sipRequest.getHeader("Subscription-State");
                result = HeaderFactoryExpectations.getSubscriptionStateHeader(); minTimes = 0;
            // Any status code passed to createResponse returns the shared sipResponse, and the
            // request's server transaction is the shared serverTransaction.
            sipRequest.createResponse(anyInt); result = sipResponse; minTimes = 0;
            sipRequest.getTransaction(); result = serverTransaction; minTimes = 0;
            // The Delegate returns the header name unchanged, so the static canonical-name lookup
            // behaves as identity.
            SIPRequest.getCannonicalName(anyString); result = new Delegate<String>()
            {
                String getCannonicalName(String name)
                {
                    return name;
                }
            }; minTimes = 0;
            sipResponse.getHeader("Via"); result = HeaderFactoryExpectations.getViaHeader(); minTimes = 0;
            sipDialog.createRequest(anyString); result = sipRequest; minTimes = 0;
            clientTransaction.getRequest(); result = sipRequest; minTimes = 0;
        }
    }

    /**
     * Per-method request setup: the event yields the shared server transaction, provider and
     * request, and the request reports requestMethod as its method.
     */
    final class RequestExpectations extends Expectations
    {
        public RequestExpectations(
                RequestEvent event, CallPeerSipImpl callPeerSip, String requestMethod)
        {
            event.getServerTransaction(); result = serverTransaction; minTimes = 0;
            event.getSource(); result = sipProvider; minTimes = 0;
            event.getRequest(); result = sipRequest; minTimes = 0;
            sipRequest.getMethod(); result = requestMethod; minTimes = 0;
            // The dialog resolves to the supplied peer, whose media handler is the shared
            // mediaHandlerSip.
            callsRepositorySip.findCallPeer(sipDialog); result = callPeerSip; minTimes = 0;
            callPeerSip.getMediaHandler(); result = mediaHandlerSip; minTimes = 0;
        }
    }

    /**
     * Per-code response setup: the event yields the shared client transaction and response, and
     * the response reports responseCode with cSeqHeader as its CSeq.
     */
    final class ResponseExpectations extends Expectations
    {
        /**
         * The same CSeq object is the recorded result, so changes made later by setDependencies
         * are seen by processResponse.
         */
        final CSeq cSeqHeader = new CSeq();
        /**
         * XML prefix given as the raw body of the request behind the response, whose method is
         * recorded as NOTIFY.
         */
        final String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<remote-control>";

        public ResponseExpectations(
                ResponseEvent event, CallPeerSipImpl callPeerSip, int responseCode)
        {
            event.getClientTransaction(); result = clientTransaction; minTimes = 0;
            event.getResponse(); result = sipResponse; minTimes = 0;
            clientTransaction.getDialog(); result = sipDialog; minTimes = 0;
            sipResponse.getStatusCode(); result = responseCode; minTimes = 0;
            sipResponse.getHeader(CSeq.NAME); result = cSeqHeader; minTimes = 0;
            callsRepositorySip.findCallPeer(sipDialog); result = callPeerSip; minTimes = 0;
            sipRequest.getMethod(); result = "NOTIFY"; minTimes = 0;
            sipRequest.getRawContent(); result = content.getBytes(); minTimes = 0;
        }

        void setDependencies(int responseCode) throws InvalidArgumentException, ParseException
        {
            // Random sequence number from 0 to 999; the method is then set from the code, for
            // example 202 gives REFER and 491 gives INVITE.
            cSeqHeader.setSeqNumber(new Random().nextInt(1000));

            if(responseCode == Response.ACCEPTED)
                cSeqHeader.setMethod(Request.REFER);
            else
                cSeqHeader.setMethod(Request.INVITE);
        }
    }

    /**
     * Timeout setup on the client side: isServerTransaction is false, and the timed-out
     * transaction holds an INVITE whose dialog maps to callPeerSip.
     */
    final class TimeoutExpectations extends Expectations
    {
        public TimeoutExpectations(TimeoutEvent event, CallPeerSipImpl callPeerSip)
        {
            event.isServerTransaction(); result = false; minTimes = 0;
            event.getClientTransaction(); result = clientTransaction; minTimes = 0;
            clientTransaction.getDialog(); result = sipDialog; minTimes = 0;
            callsRepositorySip.findCallPeer(sipDialog); result = callPeerSip; minTimes = 0;

            clientTransaction.getRequest(); result = sipRequest; minTimes = 0;
            sipRequest.getMethod(); result = Request.INVITE; minTimes = 0;
        }
    }
}
