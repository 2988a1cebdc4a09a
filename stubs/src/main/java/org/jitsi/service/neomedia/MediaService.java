// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.service.neomedia;

import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormatFactory;

/**
 * Gives the media devices, formats and streams.
 */
public interface MediaService
{
    /**
     * @return the device that calls use for the media type by default
     */
    MediaDevice getDefaultDevice(MediaType mediaType);

    /**
     * @return a stream that carries the media of the device over the sockets
     * of the connector
     */
    MediaStream createMediaStream(StreamConnector connector, MediaDevice device);

    MediaFormatFactory getFormatFactory();
}
