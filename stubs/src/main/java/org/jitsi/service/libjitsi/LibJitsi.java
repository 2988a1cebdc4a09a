// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.service.libjitsi;

import org.jitsi.impl.neomedia.MediaServiceImpl;
import org.jitsi.service.neomedia.MediaService;

/**
 * The entry point of the media library.
 */
public final class LibJitsi
{
    private static MediaService mediaService;

    private LibJitsi()
    {
    }

    /**
     * @return the media service, made at the first call
     */
    public static synchronized MediaService getMediaService()
    {
        if (mediaService == null)
            mediaService = new MediaServiceImpl();
        return mediaService;
    }
}
