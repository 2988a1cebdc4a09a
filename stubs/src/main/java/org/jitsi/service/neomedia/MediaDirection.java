// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.service.neomedia;

/**
 * The directions media may flow in, as the SDP attributes name them.
 */
public enum MediaDirection
{
    INACTIVE, SENDONLY, RECVONLY, SENDRECV;

    public boolean allowsSending()
    {
        return this == SENDONLY || this == SENDRECV;
    }

    public boolean allowsReceiving()
    {
        return this == RECVONLY || this == SENDRECV;
    }

    /**
     * @return the direction limited to what the other direction also allows
     */
    public MediaDirection and(MediaDirection other)
    {
        return of(allowsSending() && other.allowsSending(),
                  allowsReceiving() && other.allowsReceiving());
    }

    /**
     * @return the direction seen from the other side
     */
    public MediaDirection getReverseDirection()
    {
        return of(allowsReceiving(), allowsSending());
    }

    public static MediaDirection of(boolean send, boolean receive)
    {
        return send ? (receive ? SENDRECV : SENDONLY)
                    : (receive ? RECVONLY : INACTIVE);
    }

    /**
     * @return the SDP attribute of the direction
     */
    public String toString()
    {
        return name().toLowerCase();
    }
}
