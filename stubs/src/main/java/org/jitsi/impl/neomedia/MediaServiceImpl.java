// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.impl.neomedia;

import org.jitsi.impl.neomedia.codec.EncodingConfigurationConfigImpl;
import org.jitsi.impl.neomedia.device.MediaDeviceImpl;
import org.jitsi.impl.neomedia.format.MediaFormatFactoryImpl;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.neomedia.MediaStream;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.StreamConnector;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormatFactory;

/**
 * The media service: its default devices serve both directions, with no
 * media engine behind them.
 */
public class MediaServiceImpl
    implements MediaService
{
    private static final String ENCODING_CONFIG_PROP_PREFIX
        = "net.java.dalvinix.communicator.impl.neomedia.codec.EncodingConfiguration";

    private final EncodingConfigurationConfigImpl encodingConfiguration
        = new EncodingConfigurationConfigImpl(ENCODING_CONFIG_PROP_PREFIX);
    private final MediaFormatFactory formatFactory = new MediaFormatFactoryImpl();

    public MediaDevice getDefaultDevice(MediaType mediaType)
    {
        // Makes a new device on each call that always serves sending and receiving, unlike the
        // media library, which builds its default device from the capture and playback devices it
        // finds.
        return new MediaDeviceImpl(mediaType, MediaDirection.SENDRECV);
    }

    public MediaStream createMediaStream(StreamConnector connector,
                                         MediaDevice device)
    {
        return new MediaStreamImpl(connector, device);
    }

    public MediaFormatFactory getFormatFactory()
    {
        return formatFactory;
    }

    public EncodingConfigurationConfigImpl getCurrentEncodingConfiguration()
    {
        return encodingConfiguration;
    }
}
