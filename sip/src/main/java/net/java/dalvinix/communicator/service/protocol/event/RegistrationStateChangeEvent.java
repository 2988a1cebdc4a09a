/*
 * Carries a provider's new registration state and a reason text to
 * RegistrationStateChangeListener; the source may be any object.
 */
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.RegistrationState;

/**
 * Tells that the registration state of a protocol provider changed.
 */
public class RegistrationStateChangeEvent
    extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final RegistrationState newState;
    private final String reason;

    public RegistrationStateChangeEvent(Object source,
                                        RegistrationState newState,
                                        String reason)
    {
        // Only the new state is kept, not the previous one, so a listener that needs the old state
        // must track it itself.
        super(source);
        this.newState = newState;
        this.reason = reason;
    }

    public RegistrationState getNewState()
    {
        return newState;
    }

    public String getReason()
    {
        return reason;
    }
}
