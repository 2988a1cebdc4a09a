package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.protocol.ContactGroup;

/**
 * A group of the contacts of a SIP account.
 */
public class ContactGroupSipImpl
    implements ContactGroup
{
    private final List<ContactSipImpl> contacts
        = new CopyOnWriteArrayList<ContactSipImpl>();

    /**
     * The group keeps neither its name nor its provider: nothing asks for them.
     */
    public ContactGroupSipImpl(String groupName,
                               ProtocolProviderServiceSipImpl provider)
    {
    }

    public List<ContactSipImpl> getContacts()
    {
        return Collections.unmodifiableList(contacts);
    }

    public void addContact(ContactSipImpl contact)
    {
        contacts.add(contact);
        contact.setParentContactGroup(this);
    }

    public void removeContact(ContactSipImpl contact)
    {
        if (contacts.remove(contact))
            contact.setParentContactGroup(null);
    }

    /**
     * Finds the contact whose address is the ID, whether either has a display
     * name, a "sip:" scheme or parameters.
     *
     * @return the contact, or null when the group has none with the ID
     */
    public ContactSipImpl findContactByID(String id)
    {
        if (id == null)
            return null;
        String wanted = bareAddress(id);
        for (ContactSipImpl contact : contacts)
        {
            if (bareAddress(contact.getAddress()).equals(wanted))
                return contact;
        }
        return null;
    }

    /**
     * @return the user@host of the address, in lower case
     */
    private static String bareAddress(String address)
    {
        String bare = address.trim().replaceFirst("^[^<]*<([^>]*)>.*$", "$1")
            .toLowerCase().replaceFirst("^sips?:", "");
        int params = bare.indexOf(';');
        return (params < 0) ? bare : bare.substring(0, params);
    }
}
