/*
 * Tells listeners which contact changed its presence and gives the new status; the contact is the
 * event source.
 */
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;

/**
 * Tells that the presence status of a contact, the source, changed.
 */
public class ContactPresenceStatusChangeEvent
    extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final PresenceStatus newStatus;

    public ContactPresenceStatusChangeEvent(Contact source,
                                            PresenceStatus newStatus)
    {
        super(source);
        this.newStatus = newStatus;
    }

    public Contact getSourceContact()
    {
        // The cast cannot fail, because the constructor accepts only a Contact as the source.
        return (Contact) getSource();
    }

    public PresenceStatus getNewStatus()
    {
        return newStatus;
    }
}
