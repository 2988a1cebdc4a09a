package net.java.dalvinix.communicator.service.protocol;

import net.java.dalvinix.communicator.service.protocol.event.ProviderPresenceStatusListener;

/**
 * Publishes our presence and follows that of our contacts.
 */
public interface OperationSetPresence
    extends OperationSet
{
    /**
     * Makes the status and its message ours, and tells them to our watchers.
     */
    void publishPresenceStatus(PresenceStatus status, String statusMessage)
        throws OperationFailedException;

    void addProviderPresenceStatusListener(
        ProviderPresenceStatusListener listener);

    /**
     * @return the contact with the ID, or null when there is none
     */
    Contact resolveContactID(String contactID);
}
