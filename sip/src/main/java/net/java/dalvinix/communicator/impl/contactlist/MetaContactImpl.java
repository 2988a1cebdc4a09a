package net.java.dalvinix.communicator.impl.contactlist;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;

/**
 * A person of the contact list, with their contacts of all the providers.
 */
public class MetaContactImpl
    implements MetaContact
{
    private final List<Contact> protoContacts
        = new CopyOnWriteArrayList<Contact>();

    void addProtoContact(Contact contact)
    {
        protoContacts.add(contact);
    }

    /**
     * Our contacts have their address as their only detail, so the value is
     * compared with the number of the address whatever the detail classes.
     */
    public List<Contact> getContactByValue(String value,
        List<Class<? extends ServerStoredDetails.GenericDetail>> detailClasses)
    {
        PhoneNumberUtilsService numbers
            = ContactListActivator.getPhoneNumberUtils();
        List<Contact> found = new ArrayList<Contact>();
        for (Contact contact : protoContacts)
        {
            String address = contact.getAddress();
            if (address.equals(value) || (numbers != null && value.equals(
                numbers.extractPlainDnFromAddress(address))))
                found.add(contact);
        }
        return found;
    }
}
