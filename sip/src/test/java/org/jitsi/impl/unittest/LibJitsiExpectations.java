package org.jitsi.impl.unittest;

import mockit.Expectations;

import org.jitsi.service.libjitsi.LibJitsi;
import org.jitsi.service.neomedia.MediaService;

/**
 * Test helper: stubs the media library's static entry point with the
 * services of the map.
 */
public final class LibJitsiExpectations
    extends Expectations
{
    public LibJitsiExpectations(ServiceMap serviceMap)
    {
        super(LibJitsi.class);

        LibJitsi.getMediaService();
        result = serviceMap.get(MediaService.class.getSimpleName());
        minTimes = 0;
    }
}
