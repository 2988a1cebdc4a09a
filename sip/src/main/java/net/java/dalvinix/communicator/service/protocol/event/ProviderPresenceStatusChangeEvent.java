/*
 * Carries a protocol provider's new presence status to ProviderPresenceStatusListener. The
 * constructor takes the provider as the source, but callers read it back as a plain Object through
 * getSource.
 */
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

/**
 * Tells that the presence status of a protocol provider, the source, changed.
 */
public class ProviderPresenceStatusChangeEvent
    extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final PresenceStatus newStatus;

    public ProviderPresenceStatusChangeEvent(ProtocolProviderService source,
                                             PresenceStatus newStatus)
    {
        super(source);
        this.newStatus = newStatus;
    }

    public PresenceStatus getNewStatus()
    {
        return newStatus;
    }
}
