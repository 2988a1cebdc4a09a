package net.java.dalvinix.communicator.impl.contactlist;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;

/**
 * The contact list of the application, held in memory.
 */
public class MetaContactListServiceImpl
    implements MetaContactListService
{
    private final MetaContactGroupImpl root
        = new MetaContactGroupImpl("RootMetaContactGroup");

    public MetaContactGroup getRoot()
    {
        return root;
    }

    public MetaContactGroup createMetaContactGroup(MetaContactGroup parent,
                                                   String groupName)
    {
        MetaContactGroupImpl group = new MetaContactGroupImpl(groupName);
        ((MetaContactGroupImpl) parent).addSubgroup(group);
        return group;
    }

    /**
     * @throws IllegalArgumentException when the provider can't subscribe
     */
    public MetaContact createMetaContact(ProtocolProviderService provider,
                                         MetaContactGroup parent,
                                         String contactID)
    {
        MetaContactImpl metaContact = new MetaContactImpl();
        addNewContactToMetaContact(provider, parent, metaContact, contactID,
            true);
        return metaContact;
    }

    /**
     * Subscribes to the contact ID in the root of the provider's contact list,
     * and puts the contact in the meta contact and that in the group.
     *
     * @param fireEvent whether listeners are to be told; the list has none
     */
    void addNewContactToMetaContact(ProtocolProviderService provider,
                                    MetaContactGroup parentMetaGroup,
                                    MetaContact metaContact,
                                    String contactID,
                                    boolean fireEvent)
    {
        OperationSetPersistentPresence presence
            = provider.getOperationSet(OperationSetPersistentPresence.class);
        try
        {
            Contact contact = presence.subscribe(
                presence.getServerStoredContactListRoot(), contactID);
            ((MetaContactImpl) metaContact).addProtoContact(contact);
            ((MetaContactGroupImpl) parentMetaGroup)
                .addMetaContact((MetaContactImpl) metaContact);
        }
        catch (OperationFailedException e)
        {
            throw new IllegalArgumentException("Could not subscribe", e);
        }
    }
}
