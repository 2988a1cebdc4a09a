// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.impl.neomedia;

import java.net.InetSocketAddress;

import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.MediaStream;
import org.jitsi.service.neomedia.StreamConnector;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * A stream without a media engine behind it: it takes its settings and is
 * started and stopped, and carries no media.
 */
public class MediaStreamImpl
    implements MediaStream
{
    public MediaStreamImpl(StreamConnector connector, MediaDevice device)
    {
    }

    public void setFormat(MediaFormat format)
    {
    }

    public void setDirection(MediaDirection direction)
    {
    }

    public void setTarget(InetSocketAddress rtpAddress,
                          InetSocketAddress rtcpAddress)
    {
    }

    public void start()
    {
    }

    public void stop()
    {
    }
}
