package net.java.dalvinix.communicator.impl.protocol.sip;

import javax.sip.address.Address;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;

/**
 * A contact of a SIP account: a SIP address whose presence we follow.
 */
public class ContactSipImpl
    implements Contact
{
    private final Address sipAddress;
    private final ProtocolProviderServiceSipImpl provider;
    private ContactGroupSipImpl parentGroup;
    private PresenceStatus presenceStatus;

    public ContactSipImpl(Address sipAddress,
                          ProtocolProviderServiceSipImpl provider)
    {
        this.sipAddress = sipAddress;
        this.provider = provider;
    }

    public Address getSipAddress()
    {
        return sipAddress;
    }

    public String getAddress()
    {
        return sipAddress.getURI().toString();
    }

    /**
     * @return the display name of the address, else the address
     */
    public String getDisplayName()
    {
        String name = sipAddress.getDisplayName();
        return (name == null || name.isEmpty()) ? getAddress() : name;
    }

    /**
     * @return the status that the contact's presence agent last told, offline
     * until it tells one
     */
    public PresenceStatus getPresenceStatus()
    {
        return (presenceStatus == null)
            ? provider.getSipStatusEnum().getStatus(SipStatusEnum.OFFLINE)
            : presenceStatus;
    }

    public void setPresenceStatus(PresenceStatus presenceStatus)
    {
        this.presenceStatus = presenceStatus;
    }

    public ContactGroupSipImpl getParentContactGroup()
    {
        return parentGroup;
    }

    void setParentContactGroup(ContactGroupSipImpl parentGroup)
    {
        this.parentGroup = parentGroup;
    }
}
