package net.java.dalvinix.communicator.impl.protocol.sip;

import java.text.ParseException;

import javax.sip.address.Address;

import net.java.dalvinix.communicator.service.protocol.OperationFailedException;

/**
 * The contact list of a SIP account: its groups and their contacts.
 */
public class ServerStoredContactListSipImpl
{
    private final ProtocolProviderServiceSipImpl provider;
    private final ContactGroupSipImpl rootGroup;

    public ServerStoredContactListSipImpl(ProtocolProviderServiceSipImpl provider)
    {
        this.provider = provider;
        rootGroup = new ContactGroupSipImpl("RootGroup", provider);
    }

    public ContactGroupSipImpl getRootGroup()
    {
        return rootGroup;
    }

    /**
     * Creates a contact, without a display name of its own, in the group.
     */
    public ContactSipImpl createContact(ContactGroupSipImpl parentGroup,
                                        String contactId,
                                        boolean persistent,
                                        String persistentData,
                                        boolean resolved)
        throws OperationFailedException
    {
        return createContact(parentGroup, contactId, null, persistent,
            persistentData, resolved);
    }

    /**
     * Creates a contact in the group.
     *
     * @param contactId the SIP address of the contact; a user alone is in our
     * domain
     * @param displayName its display name, or null
     * @param persistent with persistentData and resolved, what the caller
     * knows of the contact; this list keeps each contact for the session only
     * @throws OperationFailedException when the ID is not a SIP address or
     * the group has it already
     */
    public ContactSipImpl createContact(ContactGroupSipImpl parentGroup,
                                        String contactId,
                                        String displayName,
                                        boolean persistent,
                                        String persistentData,
                                        boolean resolved)
        throws OperationFailedException
    {
        Address address;
        try
        {
            address = provider.parseAddressString(contactId);
            if (displayName != null)
                address.setDisplayName(displayName);
        }
        catch (ParseException e)
        {
            throw new OperationFailedException("The contact ID is not a SIP address",
                OperationFailedException.ILLEGAL_ARGUMENT, e);
        }
        if (parentGroup.findContactByID(address.getURI().toString()) != null)
            throw new OperationFailedException("The group has the contact already",
                OperationFailedException.ILLEGAL_ARGUMENT);

        ContactSipImpl contact = new ContactSipImpl(address, provider);
        parentGroup.addContact(contact);
        return contact;
    }
}
