/*
 * Exercises CallPeerMediaHandlerSipImpl under JMockit: SDP offer creation, processing of offers
 * and answers, starting streams and quality controls. Before each test, mocked configuration,
 * resource, threading, file access, analytics and network address services go into a ServiceMap.
 * Helper expectation classes are recorded against that map, and a real MediaServiceImpl and
 * ProtocolProviderServiceSipImpl are built. instantiateCallPeerMediaHandler then chains a
 * telephony operation set, a CallSipImpl and a CallPeerSipImpl into the handler under test.
 * createOffer adds partial mocks on the audio device, the call and SdpUtils, plus a stubbed TCP
 * stream connector, and its offer feeds the processing tests.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.CallID;
import gov.nist.javax.sip.stack.SIPDialog;
import gov.nist.javax.sip.stack.SIPTransaction;

import java.net.DatagramSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.sip.SipProvider;
import javax.sip.address.Address;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.netaddr.NetworkAddressManagerServiceImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.sdp.SdpUtils;
import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ProtocolMediaActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.plugin.desktoputil.ScaledDimension;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.fileaccess.FileAccessServiceImpl;
import org.jitsi.impl.neomedia.MediaServiceImpl;
import org.jitsi.impl.neomedia.MediaStreamImpl;
import org.jitsi.impl.neomedia.MediaUtils;
import org.jitsi.impl.neomedia.device.DeviceConfiguration;
import org.jitsi.impl.neomedia.device.MediaDeviceImpl;
import org.jitsi.impl.neomedia.format.MediaFormatFactoryImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.LibJitsiExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.QualityControl;
import org.jitsi.service.neomedia.QualityPreset;
import org.jitsi.service.neomedia.StreamConnector;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public class TestCallPeerMediaHandlerSipImpl
{
    /**
     * Mocks classes and interfaces
     */
    @Mocked
    DeviceConfiguration deviceConfiguration;
    @Mocked
    private ConfigurationServiceImpl configurationService;
    @Mocked
    private ResourceManagementServiceImpl resourceManagementService;
    @Mocked
    private ThreadingServiceImpl threadingService;
    @Mocked
    private AnalyticsService analyticsService;
    @Mocked
    private FileAccessServiceImpl fileAccessService;
    @Mocked
    private SipProvider sipProvider;
    @Mocked
    private AddressFactoryImpl addressFactory;
    @Mocked
    private NetworkAddressManagerServiceImpl networkAddressManagerService;
    /**
     * Two scoped configuration mocks, handed to ConfigurationServiceExpectations as the global and
     * then the user scope.
     */
    @Mocked
    private ScopedConfigurationService global;
    @Mocked
    private ScopedConfigurationService user;
    @Mocked
    private SIPTransaction transaction;
    @Mocked
    private Address address;
    @Mocked
    private StreamConnector streamConnector;
    /**
     * One socket mock stands in for both the data socket and the control socket in createOffer.
     */
    @Mocked
    private DatagramSocket dataSocket;
    @Mocked
    private TransportManagerSipImpl transportManagerSip;
    @Mocked
    private CallID callId;
    @Mocked
    private SIPDialog sipDialog;
    
    /**
     * Object under test
     */
    private ProtocolProviderServiceSipImpl sourceProvider;
    private CallSipImpl callSipImpl;
    private MediaDeviceImpl audioDevice;
    private MediaServiceImpl mediaService;
    private CallPeerMediaHandlerSipImpl callPeerMediaHandlerSip;
    
    private ServiceMap serviceMap;

    /**
     * Order matters here. The map must hold the mocked services before the expectation helpers
     * that read it are recorded. The media service is added to the map right after it is built.
     * The handler is built last because it needs the source provider with its recorded SIP
     * provider.
     */
    @Before
    public void beforeEach() throws UnknownHostException, ParseException,
            OperationFailedException
    {
        // initialize dependencies
        initDependencies();
        // call mocks expectations
        new ConfigurationServiceExpectations(configurationService, global,
                user);
        new SipActivatorExpectations(serviceMap);
        new ProtocolProviderActivatorExpectations(serviceMap);
        new LibJitsiExpectations(serviceMap);
        new TransportManagerSipImplExpectations(transportManagerSip);
        // Object under test
        mediaService = new MediaServiceImpl();
        sourceProvider = new ProtocolProviderServiceSipImpl();
        serviceMap.put(mediaService);
        new MediaServiceImplExpectations(mediaService);
        new ProtocolProviderServiceMocker().setExpectations(sourceProvider, sipProvider, addressFactory);
        new ProtocolMediaActivatorExpectations(serviceMap);
        instantiateCallPeerMediaHandler();
    }

    private void initDependencies()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
        serviceMap.put(threadingService);
        serviceMap.put(fileAccessService);
        serviceMap.put(analyticsService);
        serviceMap.put(networkAddressManagerService);
    }

    /**
     * No createOffer stubs are recorded for this test, so the handler has no stubbed default audio
     * device or stream connector and must fail with OperationFailedException.
     */
    @Test(expected = OperationFailedException.class)
    public void testCreateOfferWithoutMediaDevices()
            throws OperationFailedException
    {
        callPeerMediaHandlerSip.createOffer();
    }

    @Test
    public void testCreateOfferWithMediaDevices()
            throws OperationFailedException
    {
        String offer = createOffer();
        Assert.assertNotNull(offer);
    }

    /**
     * Round trip: the handler's own offer is fed back to it and must yield a non-null answer.
     */
    @Test
    public void testProcessOffer() throws OperationFailedException
    {
        String offer = createOffer();
        Assert.assertNotNull(callPeerMediaHandlerSip.processOffer(offer));
    }

    @Test
    public void testGetCallInfoURL() throws OperationFailedException
    {
        // After processing its own offer, the handler is expected to report no call-info URL.
        String offer = createOffer();
        Assert.assertNotNull(callPeerMediaHandlerSip.processOffer(offer));
        URL url = callPeerMediaHandlerSip.getCallInfoURL();
        Assert.assertNull(url);
    }

    @Test
    public void testProcessAnswer() throws OperationFailedException
    {
        // Passes as long as treating the handler's own offer as an answer throws nothing; no
        // result is checked.
        String offer = createOffer();
        callPeerMediaHandlerSip.processAnswer(offer);
    }

    @Test(expected = IllegalArgumentException.class)
    public void testProcessNullAnswer() throws OperationFailedException
    {
        new DummyMediaFormatFactoryImpl();
        new DummyMediaStreamImpl();
        // The four-character text "null" is passed, not a null reference, so the handler gets text
        // that is not SDP and must throw IllegalArgumentException.
        callPeerMediaHandlerSip.processAnswer("null");
    }

    @Test
    public void testStart() throws OperationFailedException
    {
        //Create mock classes
        new DummyMediaFormatFactoryImpl();
        new DummyMediaStreamImpl();
        //Create expectations
        new Expectations(audioDevice, callSipImpl, SdpUtils.class)
        {
            {
                // The dialog attached to the peer in instantiateCallPeerMediaHandler returns the
                // mocked Call-ID. The audio device, the call and SdpUtils are partially mocked, so
                // they keep their real behaviour except where a call is recorded.
                sipDialog.getCallId();
                result = callId;
            }
        };
        // Without the stream connector stubs of createOffer, start may throw
        // IllegalArgumentException. Only a message beginning with "Non-positive" is accepted, and
        // a normal return also passes.
        try
        {
            callPeerMediaHandlerSip.start();
        }
        catch (IllegalArgumentException e)
        {
            Assert.assertTrue(e.getMessage().startsWith("Non-positive"));
        }
    }

    /**
     * With quality controls off the handler exposes none. Once they are on, setting a preferred
     * remote maximum below the 800x600 maximum must leave the remote send maximum equal to
     * 800x600.
     */
    @Test
    public void testSupportQualityControls()
            throws org.jitsi.service.protocol.OperationFailedException
    {
        // test nominal
        callPeerMediaHandlerSip.setSupportQualityControls(false);
        Assert.assertNull(callPeerMediaHandlerSip.getQualityControl());

        callPeerMediaHandlerSip.setSupportQualityControls(true);
        QualityControl qualityControl = callPeerMediaHandlerSip
                .getQualityControl();
        Assert.assertNotNull(qualityControl);

        QualityPreset max = new QualityPreset(new ScaledDimension(800, 600));
        QualityPreset pref = new QualityPreset(new ScaledDimension(600, 540));

        qualityControl.setRemoteSendMaxPreset(max);
        qualityControl.setPreferredRemoteSendMaxPreset(pref);

        // compareTo returning 0 means sendMax matches the 800x600 max, not the 600x540 preferred
        // preset.
        QualityPreset sendMax = qualityControl.getRemoteSendMaxPreset();

        // Assert that sendMax == max
        Assert.assertEquals(sendMax.compareTo(max), 0);
    }

    /**
     * Builds the chain operation set, call, peer, handler from the source provider. The audio
     * device and the mocked dialog are attached afterwards; createOffer and testStart record their
     * expectations on these objects.
     */
    public void instantiateCallPeerMediaHandler()
    {
        audioDevice = new MediaDeviceImpl(MediaType.AUDIO);

        OperationSetBasicTelephonySipImpl operationSet = new OperationSetBasicTelephonySipImpl(
                sourceProvider);
        callSipImpl = new CallSipImpl(operationSet);

        CallPeerSipImpl callPeerSip = new CallPeerSipImpl(address, callSipImpl,
                transaction, sourceProvider.getDefaultJainSipProvider());

        callPeerMediaHandlerSip = new CallPeerMediaHandlerSipImpl(callPeerSip);
        callSipImpl.setAudioDevice(audioDevice);
        callPeerSip.setDialog(sipDialog);
    }

    /**
     * Records the stubs an offer needs and returns the handler's SDP offer. The dummy mock-ups are
     * created before the call so that media format lookup and stream start are already replaced.
     */
    public String createOffer() throws OperationFailedException
    {
        // Create dummies classes
        new DummyMediaFormatFactoryImpl();
        new DummyMediaStreamImpl();

        // Create expectations
        new Expectations(audioDevice, callSipImpl, SdpUtils.class)
        {
            {
                audioDevice.getDirection();
                result = MediaDirection.SENDRECV;

                transportManagerSip.getStreamConnector(MediaType.AUDIO);
                result = streamConnector;

                streamConnector.getDataSocket();
                result = dataSocket;

                streamConnector.getControlSocket();
                result = dataSocket;

                streamConnector.getProtocol();
                result = StreamConnector.Protocol.TCP;

                dataSocket.getLocalPort();
                // The local port is random in the range 0 to 9999, so each run may offer a
                // different port.
                result = new Random().nextInt(10000);

                // getDefaultDevice returns the partially mocked audio device, whose direction was
                // recorded as SENDRECV above.
                callSipImpl.getDefaultDevice(MediaType.AUDIO);
                result = audioDevice;
            }
        };

        return callPeerMediaHandlerSip.createOffer();
    }

    /**
     * Creating an instance redefines MediaStreamImpl.start as a no-op for the rest of the test, so
     * no stream is actually started.
     */
    final class DummyMediaStreamImpl extends MockUp<MediaStreamImpl>
    {
        @Mock
        public void start()
        {
        }
    }

    final class DummyMediaFormatFactoryImpl
            extends MockUp<MediaFormatFactoryImpl>
    {
        /**
         * Ignores the encoding and clock rate and returns every audio format MediaUtils lists. It
         * falls back to the video formats only when the audio list is empty.
         */
        @Mock
        List<MediaFormat> getSupportedMediaFormats(String encoding,
                double clockRate)
        {
            List<MediaFormat> supportedMediaFormats = Arrays
                    .asList(MediaUtils.getMediaFormats(MediaType.AUDIO));

            if (supportedMediaFormats.isEmpty())
                supportedMediaFormats = Arrays
                        .asList(MediaUtils.getMediaFormats(MediaType.VIDEO));
            return supportedMediaFormats;
        }
    }
}
