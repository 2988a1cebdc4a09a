/*
 * Records optional JMockit expectations so that LibJitsi.getMediaService and
 * SipActivator.getMediaService both return the given media service. That service, partially mocked
 * by passing it to super, answers getCurrentEncodingConfiguration with one shared encoding
 * configuration. minTimes = 0 lets code under test skip any of these calls.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import mockit.Expectations;

import org.jitsi.impl.neomedia.MediaServiceImpl;
import org.jitsi.impl.neomedia.codec.EncodingConfigurationConfigImpl;
import org.jitsi.service.libjitsi.LibJitsi;

public final class MediaServiceImplExpectations
    extends Expectations
{
    private static final String
        ENCODING_CONFIG_PROP_PREFIX = "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration";
    
    /**
     * Built once at class load from the fixed property prefix and shared by every instance.
     */
    private static final EncodingConfigurationConfigImpl
        encoding =
            new EncodingConfigurationConfigImpl(
                    ENCODING_CONFIG_PROP_PREFIX);

    public MediaServiceImplExpectations(
            MediaServiceImpl mediaService)
    {
        super(mediaService);

        LibJitsi.getMediaService();
        result = mediaService;
        minTimes = 0;

        SipActivator.getMediaService();
        result = mediaService;
        minTimes = 0;

        mediaService.getCurrentEncodingConfiguration();
        result = encoding;
        minTimes = 0;
    }
}
