package net.java.dalvinix.communicator.service.protocol.event;

/**
 * Is told of the state changes of call peers.
 */
public interface CallPeerListener
{
    void peerStateChanged(CallPeerChangeEvent evt);
}
