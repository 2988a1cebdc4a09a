/*
 * Presence operation set of SIP accounts; it passes all its settings unchanged to the SIP SIMPLE
 * presence base class and adds no behaviour of its own.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

/**
 * The presence operation set of SIP accounts.
 */
public class OperationSetPresenceSipImpl
    extends OperationSetPresenceSipSimpleImpl
{
    public OperationSetPresenceSipImpl(ProtocolProviderServiceSipImpl provider,
                                       boolean isPresenceEnabled,
                                       boolean forceP2PMode,
                                       int pollingPeriod,
                                       int subscriptionExpiration)
    {
        super(provider, isPresenceEnabled, forceP2PMode, pollingPeriod,
            subscriptionExpiration);
    }
}
