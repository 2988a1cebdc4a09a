/*
 * Lets an account without a registrar use the same registration calls as one with a registrar. The
 * superclass gets no registrar address and port 0, and register and unregister only set the
 * registration state.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import net.java.dalvinix.communicator.service.protocol.RegistrationState;

/**
 * The registrar connection of an account without a registrar: registering
 * only changes the state.
 */
public class SipRegistrarlessConnection
    extends SipRegistrarConnection
{
    public SipRegistrarlessConnection(ProtocolProviderServiceSipImpl sipProvider,
                                      String transport)
    {
        super(null, 0, transport, sipProvider);
    }

    public void register()
    {
        setRegistrationState(RegistrationState.REGISTERED, -1, null);
    }

    public void unregister()
    {
        setRegistrationState(RegistrationState.UNREGISTERED, -1, null);
    }

    /**
     * Lets callers tell this connection apart from one that talks to a registrar.
     */
    public boolean isRegistrarless()
    {
        return true;
    }
}
