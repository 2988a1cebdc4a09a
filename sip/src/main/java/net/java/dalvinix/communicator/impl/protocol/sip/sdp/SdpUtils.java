package net.java.dalvinix.communicator.impl.protocol.sip.sdp;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;
import javax.sip.message.Message;

import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * Parses and builds SDP (RFC 4566) with JAIN-SIP's SDP factory.
 */
public final class SdpUtils
{
    private static final SdpFactory sdpFactory = SdpFactory.getInstance();

    private SdpUtils()
    {
    }

    /**
     * @return the body of the message, or null when it has none
     */
    public static String getContentAsString(Message message)
    {
        byte[] content = message.getRawContent();
        return (content == null || content.length == 0) ? null
            : new String(content, StandardCharsets.UTF_8);
    }

    /**
     * @throws IllegalArgumentException when the text is not SDP
     */
    public static SessionDescription parseSdpString(String sdp)
    {
        if (sdp == null)
            throw new IllegalArgumentException("No SDP");
        try
        {
            SessionDescription description
                = sdpFactory.createSessionDescription(sdp);
            // The parser skips the lines it does not know, so text that is
            // not SDP gives a description without a version.
            if (description.getVersion() == null)
                throw new IllegalArgumentException("Not SDP: " + sdp);
            return description;
        }
        catch (SdpParseException e)
        {
            throw new IllegalArgumentException("Could not parse the SDP", e);
        }
    }

    /**
     * @return the media descriptions of the SDP, none when it has none
     */
    @SuppressWarnings("unchecked")
    public static Vector<MediaDescription> extractMediaDescriptions(
        SessionDescription sdp)
    {
        try
        {
            Vector<MediaDescription> media = sdp.getMediaDescriptions(false);
            return (media == null) ? new Vector<MediaDescription>() : media;
        }
        catch (SdpException e)
        {
            throw new IllegalArgumentException("Could not read the media", e);
        }
    }

    /**
     * @return an SDP of the media from the address
     */
    public static SessionDescription createSessionDescription(
        InetAddress address, long sessionId, long sessionVersion,
        Vector<MediaDescription> media)
        throws SdpException
    {
        String addressType = (address instanceof Inet6Address)
            ? Connection.IP6 : Connection.IP4;
        SessionDescription sdp = sdpFactory.createSessionDescription();
        sdp.setOrigin(sdpFactory.createOrigin("-", sessionId, sessionVersion,
            Connection.IN, addressType, address.getHostAddress()));
        sdp.setConnection(sdpFactory.createConnection(Connection.IN,
            addressType, address.getHostAddress()));
        sdp.setMediaDescriptions(media);
        return sdp;
    }

    /**
     * @param formats the formats by their RTP payload types
     * @param rtcpPort written as an "rtcp" attribute when it is not the port
     * after the RTP port
     * @return an m-line with the "rtpmap" of each format and the direction
     */
    @SuppressWarnings("unchecked")
    public static MediaDescription createMediaDescription(String mediaType,
        int port, String transport, Map<Integer, MediaFormat> formats,
        MediaDirection direction, int rtcpPort)
        throws SdpException
    {
        int[] payloadTypes = new int[formats.size()];
        int i = 0;
        for (int payloadType : formats.keySet())
            payloadTypes[i++] = payloadType;
        MediaDescription md = sdpFactory.createMediaDescription(mediaType,
            port, 1, transport, payloadTypes);
        Vector<Attribute> attributes = md.getAttributes(true);
        for (Map.Entry<Integer, MediaFormat> format : formats.entrySet())
        {
            attributes.add(sdpFactory.createAttribute("rtpmap",
                format.getKey() + " " + format.getValue().getEncoding() + "/"
                    + (long) format.getValue().getClockRate()));
        }
        attributes.add(sdpFactory.createAttribute(direction.toString(), null));
        if (rtcpPort != port + 1)
            attributes.add(sdpFactory.createAttribute("rtcp",
                Integer.toString(rtcpPort)));
        return md;
    }

    /**
     * @return an m-line that rejects the offered one: the same, on port 0
     */
    @SuppressWarnings("unchecked")
    public static MediaDescription createRejectedMediaDescription(
        MediaDescription offered)
        throws SdpException
    {
        Vector<String> formats = offered.getMedia().getMediaFormats(true);
        return sdpFactory.createMediaDescription(
            offered.getMedia().getMediaType(), 0, 1,
            offered.getMedia().getProtocol(), formats.toArray(new String[0]));
    }

    /**
     * @return the direction of the m-line, else of the session, else
     * sendrecv
     */
    public static MediaDirection getDirection(SessionDescription sdp,
                                              MediaDescription md)
        throws SdpParseException
    {
        MediaDirection direction = getDirection(md.getAttributes(false));
        if (direction == null)
            direction = getDirection(sdp.getAttributes(false));
        return (direction == null) ? MediaDirection.SENDRECV : direction;
    }

    private static MediaDirection getDirection(Vector<?> attributes)
        throws SdpParseException
    {
        if (attributes != null)
        {
            for (Object attribute : attributes)
            {
                String name = ((Attribute) attribute).getName();
                for (MediaDirection direction : MediaDirection.values())
                {
                    if (direction.toString().equalsIgnoreCase(name))
                        return direction;
                }
            }
        }
        return null;
    }

    /**
     * @return the encoding and clock rate that the m-line's "rtpmap" gives
     * the payload type, like "PCMU/8000", or null when it gives none
     */
    public static String getRtpMap(MediaDescription md, int payloadType)
        throws SdpParseException
    {
        Vector<?> attributes = md.getAttributes(false);
        if (attributes != null)
        {
            String prefix = payloadType + " ";
            for (Object o : attributes)
            {
                Attribute attribute = (Attribute) o;
                if ("rtpmap".equalsIgnoreCase(attribute.getName())
                    && attribute.hasValue()
                    && attribute.getValue().startsWith(prefix))
                    return attribute.getValue().substring(prefix.length()).trim();
            }
        }
        return null;
    }

    /**
     * @return the port of the m-line's "rtcp" attribute, else the port after
     * the RTP port
     */
    public static int getRtcpPort(MediaDescription md)
        throws SdpParseException
    {
        String rtcp = md.getAttribute("rtcp");
        return (rtcp == null) ? md.getMedia().getMediaPort() + 1
            : Integer.parseInt(rtcp.trim().split(" ")[0]);
    }

    /**
     * @return the address of the m-line's connection, else of the session's
     */
    public static String getConnectionAddress(SessionDescription sdp,
                                              MediaDescription md)
        throws SdpParseException
    {
        Connection connection = (md.getConnection() != null)
            ? md.getConnection() : sdp.getConnection();
        if (connection == null)
            throw new IllegalArgumentException("The SDP has no connection");
        return connection.getAddress();
    }
}
