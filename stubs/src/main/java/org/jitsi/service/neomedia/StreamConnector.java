// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.service.neomedia;

import java.net.DatagramSocket;

/**
 * The sockets that a media stream sends and receives RTP and RTCP on.
 */
public interface StreamConnector
{
    /**
     * The transport protocols of the sockets.
     */
    enum Protocol
    {
        UDP, TCP
    }

    /**
     * @return the socket of RTP
     */
    DatagramSocket getDataSocket();

    /**
     * @return the socket of RTCP
     */
    DatagramSocket getControlSocket();

    Protocol getProtocol();

    /**
     * Closes the sockets.
     */
    void close();
}
