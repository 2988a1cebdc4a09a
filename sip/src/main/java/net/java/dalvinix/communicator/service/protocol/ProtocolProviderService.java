package net.java.dalvinix.communicator.service.protocol;

/**
 * The provider of a protocol for an account, and its operation sets.
 */
public interface ProtocolProviderService
{
    AccountID getAccountID();

    /**
     * @return the operation set of the class, or null when there is none
     */
    <T extends OperationSet> T getOperationSet(Class<T> opsetClass);
}
