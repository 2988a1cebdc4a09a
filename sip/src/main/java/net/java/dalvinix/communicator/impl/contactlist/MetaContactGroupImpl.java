/*
 * A named group of the contact list holding meta contacts and subgroups. Anyone can read both
 * lists through unmodifiable views, while only the package-level add methods change them. The
 * views read through to the live copy-on-write lists, so callers see later additions, and
 * iterating a view walks a snapshot that never throws ConcurrentModificationException.
 */
package net.java.dalvinix.communicator.impl.contactlist;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;

/**
 * A group of the contact list: meta contacts and subgroups.
 */
public class MetaContactGroupImpl
    implements MetaContactGroup
{
    private final String groupName;
    /**
     * Copy-on-write: each add copies the whole array, which suits lists read far more often than
     * changed.
     */
    private final List<MetaContact> metaContacts
        = new CopyOnWriteArrayList<MetaContact>();
    private final List<MetaContactGroup> subgroups
        = new CopyOnWriteArrayList<MetaContactGroup>();

    public MetaContactGroupImpl(String groupName)
    {
        this.groupName = groupName;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public List<MetaContact> getMetaContacts()
    {
        // A view, not a copy: it reflects later additions but rejects changes made through it.
        return Collections.unmodifiableList(metaContacts);
    }

    public List<MetaContactGroup> getSubgroups()
    {
        return Collections.unmodifiableList(subgroups);
    }

    void addMetaContact(MetaContactImpl metaContact)
    {
        // No duplicate check; adding the same contact twice lists it twice.
        metaContacts.add(metaContact);
    }

    void addSubgroup(MetaContactGroupImpl subgroup)
    {
        subgroups.add(subgroup);
    }
}
