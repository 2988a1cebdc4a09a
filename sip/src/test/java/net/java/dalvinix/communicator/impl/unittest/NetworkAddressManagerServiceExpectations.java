package net.java.dalvinix.communicator.impl.unittest;

import java.net.InetAddress;

import mockit.Expectations;

import net.java.dalvinix.communicator.impl.netaddr.NetworkAddressManagerServiceImpl;

/**
 * Test helper: the network address manager gives the loopback address for
 * any destination.
 */
public final class NetworkAddressManagerServiceExpectations
    extends Expectations
{
    public NetworkAddressManagerServiceExpectations(
        NetworkAddressManagerServiceImpl networkAddressManagerService)
    {
        networkAddressManagerService.getLocalHost((InetAddress) any);
        result = InetAddress.getLoopbackAddress();
        minTimes = 0;
    }
}
