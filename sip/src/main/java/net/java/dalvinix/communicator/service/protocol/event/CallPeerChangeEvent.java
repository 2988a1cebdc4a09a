/*
 * Carries a call peer's new state and a reason text for the change to
 * CallPeerListener.peerStateChanged; the peer is the event source.
 */
package net.java.dalvinix.communicator.service.protocol.event;

import java.util.EventObject;

import net.java.dalvinix.communicator.service.protocol.CallPeerState;

/**
 * Tells that a call peer, the source, changed its state.
 */
public class CallPeerChangeEvent
    extends EventObject
{
    private static final long serialVersionUID = 1L;

    private final CallPeerState newState;
    private final String reason;

    public CallPeerChangeEvent(Object source, CallPeerState newState,
                               String reason)
    {
        // EventObject rejects a null source with an IllegalArgumentException.
        super(source);
        this.newState = newState;
        this.reason = reason;
    }

    public CallPeerState getNewState()
    {
        return newState;
    }

    public String getReason()
    {
        return reason;
    }
}
