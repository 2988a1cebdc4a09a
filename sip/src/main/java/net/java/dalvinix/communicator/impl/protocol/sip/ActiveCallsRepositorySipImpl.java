package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sip.Dialog;

/**
 * The calls of a telephony operation set that are in progress.
 */
public class ActiveCallsRepositorySipImpl
{
    private final List<CallSipImpl> activeCalls
        = new CopyOnWriteArrayList<CallSipImpl>();

    public void addCall(CallSipImpl call)
    {
        activeCalls.add(call);
    }

    public void removeCall(CallSipImpl call)
    {
        activeCalls.remove(call);
    }

    public Iterator<CallSipImpl> getActiveCalls()
    {
        return activeCalls.iterator();
    }

    /**
     * @return the peer of the active calls whose dialog is the given one, or
     * null
     */
    public CallPeerSipImpl findCallPeer(Dialog dialog)
    {
        if (dialog == null)
            return null;
        for (CallSipImpl call : activeCalls)
        {
            for (Iterator<CallPeerSipImpl> peers = call.getCallPeers();
                    peers.hasNext(); )
            {
                CallPeerSipImpl peer = peers.next();
                if (dialog.equals(peer.getDialog()))
                    return peer;
            }
        }
        return null;
    }
}
