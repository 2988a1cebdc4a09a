package net.java.dalvinix.communicator.service.protocol;

/**
 * A group of the contacts of a protocol provider.
 */
public interface ContactGroup
{
}
