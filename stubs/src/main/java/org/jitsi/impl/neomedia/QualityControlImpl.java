// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.impl.neomedia;

import org.jitsi.service.neomedia.QualityControl;
import org.jitsi.service.neomedia.QualityPreset;

/**
 * Keeps the presets of the remote party's video quality.
 */
public class QualityControlImpl
    implements QualityControl
{
    private QualityPreset remoteSendMaxPreset;

    public QualityPreset getRemoteSendMaxPreset()
    {
        return remoteSendMaxPreset;
    }

    public void setRemoteSendMaxPreset(QualityPreset preset)
    {
        remoteSendMaxPreset = preset;
    }

    /** Takes the preset; without video, nothing here follows it. */
    public void setPreferredRemoteSendMaxPreset(QualityPreset preset)
    {
    }
}
