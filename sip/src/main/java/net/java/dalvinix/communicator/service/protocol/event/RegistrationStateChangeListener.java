package net.java.dalvinix.communicator.service.protocol.event;

/**
 * Is told of the registration state changes of a protocol provider.
 */
public interface RegistrationStateChangeListener
{
    void registrationStateChanged(RegistrationStateChangeEvent evt);
}
