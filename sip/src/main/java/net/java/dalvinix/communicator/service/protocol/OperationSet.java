package net.java.dalvinix.communicator.service.protocol;

/**
 * A set of operations that a protocol provider supports.
 */
public interface OperationSet
{
}
