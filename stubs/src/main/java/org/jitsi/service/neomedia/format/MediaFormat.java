// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.service.neomedia.format;

import org.jitsi.service.neomedia.MediaType;

/**
 * An encoding of media at a clock rate, with its static RTP payload type when
 * it has one.
 */
public class MediaFormat
{
    /** The payload type of a format that has no static one. */
    public static final int RTP_PAYLOAD_TYPE_UNKNOWN = -1;

    private final MediaType mediaType;
    private final String encoding;
    private final double clockRate;
    private final int rtpPayloadType;

    public MediaFormat(MediaType mediaType, String encoding, double clockRate,
                       int rtpPayloadType)
    {
        this.mediaType = mediaType;
        this.encoding = encoding;
        this.clockRate = clockRate;
        this.rtpPayloadType = rtpPayloadType;
    }

    public MediaType getMediaType()
    {
        return mediaType;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public double getClockRate()
    {
        return clockRate;
    }

    /**
     * @return the static RTP payload type, or {@link #RTP_PAYLOAD_TYPE_UNKNOWN}
     */
    public int getRTPPayloadType()
    {
        return rtpPayloadType;
    }
}
