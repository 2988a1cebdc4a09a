package net.java.dalvinix.communicator.impl.protocol.sip;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.text.ParseException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import javax.sip.address.SipURI;
import javax.sip.address.URI;

import net.java.dalvinix.communicator.service.protocol.OperationFailedException;

import org.apache.log4j.Logger;
import org.jitsi.service.neomedia.DefaultStreamConnector;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.StreamConnector;

/**
 * Makes the sockets that the media of a call peer go through: for each media
 * type, a UDP socket for RTP on an even port and one for RTCP on the next
 * port, on all the addresses of this machine.
 */
public class TransportManagerSipImpl
{
    private static final Logger logger
        = Logger.getLogger(TransportManagerSipImpl.class);

    /** The lowest RTP port that we take. */
    private static final int MIN_PORT = 5000;

    /** How many even ports we try before we give up. */
    private static final int BIND_ATTEMPTS = 50;

    private static final Random random = new Random();

    private final CallPeerSipImpl peer;
    private final Map<MediaType, StreamConnector> connectors
        = new EnumMap<MediaType, StreamConnector>(MediaType.class);
    private InetAddress localAddress;

    public TransportManagerSipImpl(CallPeerSipImpl peer)
    {
        this.peer = peer;
    }

    /**
     * @return the sockets of the media type, bound at the first call
     * @throws OperationFailedException when the peer's address can't be
     * resolved or no ports are free
     */
    public synchronized StreamConnector getStreamConnector(MediaType mediaType)
        throws OperationFailedException
    {
        StreamConnector connector = connectors.get(mediaType);
        if (connector == null)
        {
            if (localAddress == null)
                localAddress = findLocalAddress();
            connector = bind();
            connectors.put(mediaType, connector);
        }
        return connector;
    }

    /**
     * @return the address of this machine that reaches the peer, for our SDP
     * to advertise; null before the first stream connector
     */
    public synchronized InetAddress getLocalAddress()
    {
        return localAddress;
    }

    /**
     * Closes the sockets.
     */
    public synchronized void close()
    {
        for (StreamConnector connector : connectors.values())
            connector.close();
        connectors.clear();
    }

    private InetAddress findLocalAddress()
        throws OperationFailedException
    {
        ProtocolProviderServiceSipImpl provider = peer.getProtocolProvider();
        URI uri;
        try
        {
            uri = provider.parseAddressString(peer.getAddress()).getURI();
        }
        catch (ParseException e)
        {
            throw new OperationFailedException("Bad peer address "
                + peer.getAddress(), OperationFailedException.ILLEGAL_ARGUMENT, e);
        }
        if (!(uri instanceof SipURI))
        {
            throw new OperationFailedException("Not a SIP address: " + uri,
                OperationFailedException.ILLEGAL_ARGUMENT);
        }
        InetSocketAddress destination
            = provider.getIntendedDestination(((SipURI) uri).getHost());
        if (destination.isUnresolved())
        {
            throw new OperationFailedException("Could not resolve "
                + destination, OperationFailedException.NETWORK_FAILURE);
        }
        return SipActivator.getNetworkAddressManagerService()
            .getLocalHost(destination.getAddress());
    }

    private StreamConnector bind()
        throws OperationFailedException
    {
        for (int i = 0; i < BIND_ATTEMPTS; i++)
        {
            int port = MIN_PORT + 2 * random.nextInt((65535 - MIN_PORT) / 2);
            DatagramSocket dataSocket = null;
            try
            {
                dataSocket = new DatagramSocket(port);
                return new DefaultStreamConnector(dataSocket,
                    new DatagramSocket(port + 1));
            }
            catch (SocketException e)
            {
                logger.debug("Ports " + port + " and " + (port + 1)
                    + " are not free", e);
                if (dataSocket != null)
                    dataSocket.close();
            }
        }
        throw new OperationFailedException("Could not bind the media sockets",
            OperationFailedException.NETWORK_FAILURE);
    }
}
