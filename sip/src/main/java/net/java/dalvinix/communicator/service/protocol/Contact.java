package net.java.dalvinix.communicator.service.protocol;

/**
 * A contact of a protocol provider: someone whose presence we follow.
 */
public interface Contact
{
    /**
     * @return the address of the contact, which is also its ID
     */
    String getAddress();

    String getDisplayName();

    PresenceStatus getPresenceStatus();
}
