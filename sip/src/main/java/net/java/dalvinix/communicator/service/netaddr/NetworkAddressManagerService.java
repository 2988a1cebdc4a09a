package net.java.dalvinix.communicator.service.netaddr;

import java.net.InetAddress;

/**
 * Chooses the local addresses to use.
 */
public interface NetworkAddressManagerService
{
    /**
     * @param destination the address that we want to reach
     * @return the local address that reaches it
     */
    InetAddress getLocalHost(InetAddress destination);
}
