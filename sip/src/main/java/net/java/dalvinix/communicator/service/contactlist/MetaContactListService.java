package net.java.dalvinix.communicator.service.contactlist;

import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

/**
 * The contact list of the application: groups of meta contacts, each
 * gathering the contacts of a person in the protocol providers.
 */
public interface MetaContactListService
{
    MetaContactGroup getRoot();

    /**
     * @return a new group with the name, in the parent
     */
    MetaContactGroup createMetaContactGroup(MetaContactGroup parent,
                                            String groupName);

    /**
     * Subscribes to the contact ID through the provider and puts a new meta
     * contact holding that contact in the parent.
     *
     * @return the new meta contact
     */
    MetaContact createMetaContact(ProtocolProviderService provider,
                                  MetaContactGroup parent,
                                  String contactID);
}
