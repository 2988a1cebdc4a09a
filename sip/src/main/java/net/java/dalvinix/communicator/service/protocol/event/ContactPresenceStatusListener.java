package net.java.dalvinix.communicator.service.protocol.event;

/**
 * Is told of the presence status changes of contacts.
 */
public interface ContactPresenceStatusListener
{
    void contactPresenceStatusChanged(ContactPresenceStatusChangeEvent evt);
}
