// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.service.neomedia;

/**
 * The kinds of media.
 */
public enum MediaType
{
    AUDIO, VIDEO;

    /**
     * @return the name of the type as SDP writes it
     */
    public String toString()
    {
        return name().toLowerCase();
    }
}
