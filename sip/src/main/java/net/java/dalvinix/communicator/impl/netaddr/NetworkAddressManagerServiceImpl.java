package net.java.dalvinix.communicator.impl.netaddr;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;

/**
 * Asks the system's routes which local address reaches a destination.
 */
public class NetworkAddressManagerServiceImpl
    implements NetworkAddressManagerService
{
    public InetAddress getLocalHost(InetAddress destination)
    {
        try (DatagramSocket socket = new DatagramSocket())
        {
            // Connecting a UDP socket sends nothing; it only picks the route.
            socket.connect(destination, 9);
            InetAddress local = socket.getLocalAddress();
            if (!local.isAnyLocalAddress())
                return local;
        }
        catch (SocketException | RuntimeException e)
        {
        }
        try
        {
            return InetAddress.getLocalHost();
        }
        catch (UnknownHostException e)
        {
            return InetAddress.getLoopbackAddress();
        }
    }
}
