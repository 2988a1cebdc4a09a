// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.impl.neomedia.device;

import java.util.Arrays;
import java.util.List;

import org.jitsi.impl.neomedia.MediaUtils;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * A device of a media type, serving the directions that its capture and
 * playback hardware allow.
 */
public class MediaDeviceImpl
    implements MediaDevice
{
    private final MediaType mediaType;
    private final MediaDirection direction;

    /**
     * Makes a device with no capture or playback hardware: it serves no
     * direction.
     */
    public MediaDeviceImpl(MediaType mediaType)
    {
        this(mediaType, MediaDirection.INACTIVE);
    }

    public MediaDeviceImpl(MediaType mediaType, MediaDirection direction)
    {
        this.mediaType = mediaType;
        this.direction = direction;
    }

    public MediaDirection getDirection()
    {
        return direction;
    }

    public List<MediaFormat> getSupportedFormats()
    {
        return Arrays.asList(MediaUtils.getMediaFormats(mediaType));
    }
}
