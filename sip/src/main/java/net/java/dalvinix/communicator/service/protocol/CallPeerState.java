/*
 * Defines a fixed set of call peer states as shared constants, each with a display string. Two
 * helpers sort a state as on hold or as connected.
 */
package net.java.dalvinix.communicator.service.protocol;

/**
 * The states of a peer in a call.
 */
public class CallPeerState
{
    public static final CallPeerState UNKNOWN = new CallPeerState("Unknown");
    public static final CallPeerState CONNECTING = new CallPeerState("Connecting");
    public static final CallPeerState CONNECTING_WITH_EARLY_MEDIA
        = new CallPeerState("Connecting with Early Media");
    public static final CallPeerState ALERTING_REMOTE_SIDE
        = new CallPeerState("Alerting Remote User");
    public static final CallPeerState INCOMING_CALL
        = new CallPeerState("Incoming Call");
    public static final CallPeerState CONNECTED = new CallPeerState("Connected");
    public static final CallPeerState DISCONNECTED
        = new CallPeerState("Disconnected");
    public static final CallPeerState BUSY = new CallPeerState("Busy");
    public static final CallPeerState FAILED = new CallPeerState("Failed");
    public static final CallPeerState ON_HOLD_LOCALLY
        = new CallPeerState("Locally On Hold");
    public static final CallPeerState ON_HOLD_REMOTELY
        = new CallPeerState("Remotely On Hold");
    public static final CallPeerState ON_HOLD_MUTUALLY
        = new CallPeerState("Mutually On Hold");

    private final String stateString;

    /**
     * The private constructor makes the constants the only instances, which is why states can be
     * compared with ==.
     */
    private CallPeerState(String stateString)
    {
        this.stateString = stateString;
    }

    public String getStateString()
    {
        return stateString;
    }

    /**
     * @return whether the state is one of an established call
     */
    public static boolean isConnected(CallPeerState state)
    {
        // Hold counts as connected: isConnected(ON_HOLD_REMOTELY) is true through isOnHold, while
        // CONNECTING_WITH_EARLY_MEDIA and null both give false.
        return state == CONNECTED || isOnHold(state);
    }

    public static boolean isOnHold(CallPeerState state)
    {
        return state == ON_HOLD_LOCALLY || state == ON_HOLD_REMOTELY
            || state == ON_HOLD_MUTUALLY;
    }

    public String toString()
    {
        // BUSY prints as "CallPeerState:Busy"; use getStateString to get just "Busy".
        return "CallPeerState:" + stateString;
    }
}
