// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.service.neomedia;

import java.awt.Dimension;

/**
 * A video quality: its resolution.
 */
public class QualityPreset
    implements Comparable<QualityPreset>
{
    private final Dimension resolution;

    public QualityPreset(Dimension resolution)
    {
        this.resolution = resolution;
    }

    /**
     * Orders the presets by the number of pixels of their resolution.
     */
    public int compareTo(QualityPreset other)
    {
        return Long.compare(
            (long) resolution.width * resolution.height,
            (long) other.resolution.width * other.resolution.height);
    }
}
