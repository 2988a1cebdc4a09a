// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.service.neomedia;

import java.net.DatagramSocket;

/**
 * A connector of two UDP sockets.
 */
public class DefaultStreamConnector
    implements StreamConnector
{
    private final DatagramSocket dataSocket;
    private final DatagramSocket controlSocket;

    public DefaultStreamConnector(DatagramSocket dataSocket,
                                  DatagramSocket controlSocket)
    {
        this.dataSocket = dataSocket;
        this.controlSocket = controlSocket;
    }

    public DatagramSocket getDataSocket()
    {
        return dataSocket;
    }

    public DatagramSocket getControlSocket()
    {
        return controlSocket;
    }

    public Protocol getProtocol()
    {
        return Protocol.UDP;
    }

    public void close()
    {
        dataSocket.close();
        controlSocket.close();
    }
}
