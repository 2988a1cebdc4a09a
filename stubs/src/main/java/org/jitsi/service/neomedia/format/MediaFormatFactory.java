// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.service.neomedia.format;

import java.util.List;

/**
 * Finds the media formats that the media service supports.
 */
public interface MediaFormatFactory
{
    /**
     * @return the supported formats of the encoding at the clock rate
     */
    List<MediaFormat> getSupportedMediaFormats(String encoding, double clockRate);
}
