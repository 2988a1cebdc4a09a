package net.java.dalvinix.communicator.impl.protocol.sip;

import java.net.InetAddress;

import mockit.Expectations;

/**
 * Test helper: the mocked transport manager advertises the loopback address;
 * minTimes = 0 keeps the call optional.
 */
public final class TransportManagerSipImplExpectations
    extends Expectations
{
    public TransportManagerSipImplExpectations(
            TransportManagerSipImpl transportManager)
    {
        transportManager.getLocalAddress();
        result = InetAddress.getLoopbackAddress();
        minTimes = 0;
    }
}
