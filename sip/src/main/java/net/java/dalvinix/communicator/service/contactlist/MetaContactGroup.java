package net.java.dalvinix.communicator.service.contactlist;

import java.util.List;

/**
 * A group of the contact list: meta contacts and subgroups.
 */
public interface MetaContactGroup
{
    String getGroupName();

    List<MetaContact> getMetaContacts();

    List<MetaContactGroup> getSubgroups();
}
