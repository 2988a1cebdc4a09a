// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.impl.neomedia;

import java.util.ArrayList;
import java.util.List;

import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * The table of the formats that the media service supports.
 */
public final class MediaUtils
{
    private static final MediaFormat[] FORMATS =
    {
        new MediaFormat(MediaType.AUDIO, "PCMU", 8000, 0),
        new MediaFormat(MediaType.AUDIO, "PCMA", 8000, 8),
        new MediaFormat(MediaType.AUDIO, "telephone-event", 8000,
                        MediaFormat.RTP_PAYLOAD_TYPE_UNKNOWN)
    };

    private MediaUtils()
    {
    }

    /**
     * @return the supported formats of the media type, most preferred first
     */
    public static MediaFormat[] getMediaFormats(MediaType mediaType)
    {
        List<MediaFormat> formats = new ArrayList<MediaFormat>();
        for (MediaFormat format : FORMATS)
        {
            if (format.getMediaType() == mediaType)
                formats.add(format);
        }
        return formats.toArray(new MediaFormat[0]);
    }
}
