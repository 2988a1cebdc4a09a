package net.java.dalvinix.communicator.service.contactlist;

import java.util.List;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;

/**
 * A person of the contact list, with their contacts of all the providers.
 */
public interface MetaContact
{
    /**
     * @param value a value, such as a phone number
     * @param detailClasses the kinds of detail that may hold it
     * @return the contacts that have the value
     */
    List<Contact> getContactByValue(String value,
        List<Class<? extends ServerStoredDetails.GenericDetail>> detailClasses);
}
