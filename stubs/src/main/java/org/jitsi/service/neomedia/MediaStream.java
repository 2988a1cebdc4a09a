// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.service.neomedia;

import java.net.InetSocketAddress;

import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * Sends and receives the RTP of one media type with a remote party.
 */
public interface MediaStream
{
    /**
     * Sets the format that the stream sends in.
     */
    void setFormat(MediaFormat format);

    void setDirection(MediaDirection direction);

    /**
     * Sets where the stream sends RTP and RTCP to.
     */
    void setTarget(InetSocketAddress rtpAddress, InetSocketAddress rtcpAddress);

    void start();

    void stop();
}
