package net.java.dalvinix.communicator.service.protocol.event;

/**
 * Is told when the presence status of a protocol provider changes.
 */
public interface ProviderPresenceStatusListener
{
    void providerStatusChanged(ProviderPresenceStatusChangeEvent evt);
}
