// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.service.neomedia;

import org.jitsi.service.protocol.OperationFailedException;

/**
 * Controls the quality that the remote party sends video in.
 */
public interface QualityControl
{
    /**
     * @return the highest quality that the remote party may send
     */
    QualityPreset getRemoteSendMaxPreset();

    void setRemoteSendMaxPreset(QualityPreset preset);

    /**
     * Sets the quality that we would like the remote party to send at most;
     * it does not raise the highest quality that it may send.
     *
     * @throws OperationFailedException when the preference can't be applied
     */
    void setPreferredRemoteSendMaxPreset(QualityPreset preset)
        throws OperationFailedException;
}
