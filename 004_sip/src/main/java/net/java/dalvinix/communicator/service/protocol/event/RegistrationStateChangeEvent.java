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

    private final RegistrationState oldState;
    private final RegistrationState newState;
    private final int reasonCode;
    private final String reason;

    public RegistrationStateChangeEvent(Object source,
                                        RegistrationState oldState,
                                        RegistrationState newState,
                                        int reasonCode,
                                        String reason)
    {
        super(source);
        this.oldState = oldState;
        this.newState = newState;
        this.reasonCode = reasonCode;
        this.reason = reason;
    }

    public RegistrationState getOldState()
    {
        return oldState;
    }

    public RegistrationState getNewState()
    {
        return newState;
    }

    public int getReasonCode()
    {
        return reasonCode;
    }

    public String getReason()
    {
        return reason;
    }
}
