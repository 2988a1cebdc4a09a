// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.service.neomedia.device;

import java.util.List;

import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * A capture and playback device of one media type.
 */
public interface MediaDevice
{
    /**
     * @return the directions the device can serve
     */
    MediaDirection getDirection();

    /**
     * @return the formats the device can serve, most preferred first
     */
    List<MediaFormat> getSupportedFormats();
}
