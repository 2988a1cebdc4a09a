// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.impl.neomedia;

import java.net.InetSocketAddress;

import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.MediaStream;
import org.jitsi.service.neomedia.StreamConnector;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * A stream without a media engine behind it: it keeps its settings and
 * whether it was started, and carries no media.
 */
public class MediaStreamImpl
    implements MediaStream
{
    private final StreamConnector connector;
    private final MediaDevice device;
    private MediaFormat format;
    private MediaDirection direction;
    private InetSocketAddress rtpTarget;
    private InetSocketAddress rtcpTarget;
    private boolean started;

    public MediaStreamImpl(StreamConnector connector, MediaDevice device)
    {
        this.connector = connector;
        this.device = device;
    }

    public void setFormat(MediaFormat format)
    {
        this.format = format;
    }

    public void setDirection(MediaDirection direction)
    {
        this.direction = direction;
    }

    public void setTarget(InetSocketAddress rtpAddress,
                          InetSocketAddress rtcpAddress)
    {
        rtpTarget = rtpAddress;
        rtcpTarget = rtcpAddress;
    }

    public void start()
    {
        started = true;
    }

    public void stop()
    {
        started = false;
    }
}
