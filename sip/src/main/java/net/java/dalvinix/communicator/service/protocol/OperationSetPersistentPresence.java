package net.java.dalvinix.communicator.service.protocol;

/**
 * Presence with a contact list that the provider keeps.
 */
public interface OperationSetPersistentPresence
    extends OperationSetPresence
{
    /**
     * Adds a contact with the ID to the group and follows its presence.
     *
     * @return the new contact
     */
    Contact subscribe(ContactGroup parent, String contactID)
        throws OperationFailedException;

    /**
     * Stops following the presence of the contact and removes it.
     */
    void unsubscribe(Contact contact)
        throws OperationFailedException;

    ContactGroup getServerStoredContactListRoot();
}
