// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.impl.neomedia.format;

import java.util.ArrayList;
import java.util.List;

import org.jitsi.impl.neomedia.MediaUtils;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.format.MediaFormat;
import org.jitsi.service.neomedia.format.MediaFormatFactory;

/**
 * Finds formats in the table of {@link MediaUtils}.
 */
public class MediaFormatFactoryImpl
    implements MediaFormatFactory
{
    public List<MediaFormat> getSupportedMediaFormats(String encoding,
                                                      double clockRate)
    {
        List<MediaFormat> formats = new ArrayList<MediaFormat>();
        for (MediaType mediaType : MediaType.values())
        {
            for (MediaFormat format : MediaUtils.getMediaFormats(mediaType))
            {
                if (format.getEncoding().equalsIgnoreCase(encoding)
                    && format.getClockRate() == clockRate)
                    formats.add(format);
            }
        }
        return formats;
    }
}
