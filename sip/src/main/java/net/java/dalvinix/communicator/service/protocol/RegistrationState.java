/*
 * Defines a fixed set of registration states for a provider as shared constants, each holding a
 * name. The private constructor means no other instances exist, so states can be compared with ==.
 */
package net.java.dalvinix.communicator.service.protocol;

/**
 * The registration states of a protocol provider.
 */
public class RegistrationState
{
    public static final RegistrationState UNREGISTERED
        = new RegistrationState("Unregistered");
    public static final RegistrationState REGISTERING
        = new RegistrationState("Registering");
    public static final RegistrationState REGISTERED
        = new RegistrationState("Registered");
    public static final RegistrationState UNREGISTERING
        = new RegistrationState("Unregistering");
    public static final RegistrationState CONNECTION_FAILED
        = new RegistrationState("Connection Failed");
    public static final RegistrationState AUTHENTICATION_FAILED
        = new RegistrationState("Authentication Failed");

    private final String stateName;

    private RegistrationState(String stateName)
    {
        this.stateName = stateName;
    }

    public String getStateName()
    {
        return stateName;
    }

    public String toString()
    {
        // REGISTERED prints as "RegistrationState=Registered", while getStateName gives just
        // "Registered".
        return "RegistrationState=" + stateName;
    }
}
