package net.java.dalvinix.communicator.impl.protocol.sip;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

import net.java.dalvinix.communicator.impl.protocol.sip.sdp.SdpUtils;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.media.ProtocolMediaActivator;

import org.apache.log4j.Logger;
import org.jitsi.impl.neomedia.QualityControlImpl;
import org.jitsi.service.neomedia.MediaDirection;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.neomedia.MediaStream;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.QualityControl;
import org.jitsi.service.neomedia.StreamConnector;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.service.neomedia.format.MediaFormat;

/**
 * Negotiates the audio of a call peer with SDP offers and answers (RFC 3264)
 * and runs the stream that they agree on.
 */
public class CallPeerMediaHandlerSipImpl
{
    private static final Logger logger
        = Logger.getLogger(CallPeerMediaHandlerSipImpl.class);

    /** The payload type of the first format that has no static one. */
    private static final int FIRST_DYNAMIC_PAYLOAD_TYPE = 96;

    private final CallPeerSipImpl peer;
    private final TransportManagerSipImpl transportManager;

    /** The session ID of our SDP, and the version of the last one we made. */
    private final long sessionId = System.currentTimeMillis();
    private long sessionVersion;

    /** The device and sockets of our last offer or answer. */
    private MediaDevice device;
    private StreamConnector connector;
    private MediaStream stream;

    private boolean locallyOnHold;
    private boolean remotelyOnHold;
    private URL callInfoURL;
    private QualityControl qualityControl;

    public CallPeerMediaHandlerSipImpl(CallPeerSipImpl peer)
    {
        this.peer = peer;
        transportManager = new TransportManagerSipImpl(peer);
    }

    /**
     * @return our SDP offer: the formats of the call's audio device, in the
     * directions that the device and the hold allow
     * @throws OperationFailedException when the call has no usable audio
     * device or no sockets for it
     */
    public synchronized String createOffer()
        throws OperationFailedException
    {
        useAudioDevice();
        Map<Integer, MediaFormat> formats
            = new LinkedHashMap<Integer, MediaFormat>();
        int dynamicPayloadType = FIRST_DYNAMIC_PAYLOAD_TYPE;
        for (MediaFormat format : device.getSupportedFormats())
        {
            int payloadType = format.getRTPPayloadType();
            if (payloadType == MediaFormat.RTP_PAYLOAD_TYPE_UNKNOWN)
                payloadType = dynamicPayloadType++;
            formats.put(payloadType, format);
        }
        try
        {
            Vector<MediaDescription> media = new Vector<MediaDescription>();
            media.add(createMediaDescription(formats,
                device.getDirection().and(getHoldDirection())));
            return createSdp(media);
        }
        catch (SdpException e)
        {
            throw new OperationFailedException("Could not make the offer",
                OperationFailedException.INTERNAL_ERROR, e);
        }
    }

    /**
     * Takes the offer's first audio stream that we can serve, and rejects
     * the other streams.
     *
     * @return our SDP answer
     * @throws OperationFailedException when the offer is not SDP, the call has
     * no usable audio device, or no offered stream can be served
     */
    public synchronized String processOffer(String offer)
        throws OperationFailedException
    {
        SessionDescription sdp = parseOffer(offer);
        useAudioDevice();
        try
        {
            Vector<MediaDescription> answer = new Vector<MediaDescription>();
            boolean offeredActive = false;
            MediaDescription audio = null;
            for (MediaDescription md : SdpUtils.extractMediaDescriptions(sdp))
            {
                boolean active = md.getMedia().getMediaPort() != 0;
                offeredActive |= active;
                Map<Integer, MediaFormat> formats = (audio == null && active
                        && isAudio(md)
                        && getTransport().equalsIgnoreCase(
                            md.getMedia().getProtocol()))
                    ? getFormats(md) : new LinkedHashMap<Integer, MediaFormat>();
                if (formats.isEmpty())
                {
                    answer.add(SdpUtils.createRejectedMediaDescription(md));
                    continue;
                }
                audio = md;
                MediaDirection direction = SdpUtils.getDirection(sdp, md)
                    .getReverseDirection().and(device.getDirection())
                    .and(getHoldDirection());
                updateStream(sdp, md, formats, direction);
                answer.add(createMediaDescription(formats, direction));
            }
            if (audio == null && offeredActive)
            {
                throw new OperationFailedException(
                    "The offer has no stream that we can serve",
                    OperationFailedException.GENERAL_ERROR);
            }
            setRemoteDescription(sdp);
            return createSdp(answer);
        }
        catch (SdpException | IllegalArgumentException e)
        {
            throw new OperationFailedException("Could not answer the offer",
                OperationFailedException.ILLEGAL_ARGUMENT, e);
        }
    }

    /**
     * Parses and keeps an offer that is to be answered later, without
     * answering it.
     *
     * @throws OperationFailedException when the offer is not SDP
     */
    public synchronized void preProcessOffer(String offer)
        throws OperationFailedException
    {
        SessionDescription sdp = parseOffer(offer);
        try
        {
            setRemoteDescription(sdp);
        }
        catch (SdpException | IllegalArgumentException e)
        {
            throw new OperationFailedException("Bad offer",
                OperationFailedException.ILLEGAL_ARGUMENT, e);
        }
    }

    /**
     * Sets the stream up as the answer to our last offer says.
     *
     * @throws IllegalArgumentException when the answer is not SDP or does not
     * answer our offer
     * @throws OperationFailedException when we made no offer
     */
    public synchronized void processAnswer(String answer)
        throws OperationFailedException, IllegalArgumentException
    {
        SessionDescription sdp = SdpUtils.parseSdpString(answer);
        if (device == null)
        {
            throw new OperationFailedException("We made no offer",
                OperationFailedException.INTERNAL_ERROR);
        }
        try
        {
            MediaDescription audio = getAudio(sdp);
            if (audio == null || audio.getMedia().getMediaPort() == 0)
            {
                logger.info("The peer rejected our audio");
                closeStream();
            }
            else
            {
                Map<Integer, MediaFormat> formats = getFormats(audio);
                if (formats.isEmpty())
                {
                    throw new IllegalArgumentException(
                        "The answer has none of the offered formats");
                }
                updateStream(sdp, audio, formats, SdpUtils
                    .getDirection(sdp, audio).getReverseDirection()
                    .and(device.getDirection()).and(getHoldDirection()));
            }
            setRemoteDescription(sdp);
        }
        catch (SdpException e)
        {
            throw new IllegalArgumentException("Bad answer", e);
        }
    }

    /**
     * Starts the stream that the offer and answer agreed on, if any.
     */
    public synchronized void start()
    {
        String callId = peer.getDialog().getCallId().getCallId();
        if (stream == null)
        {
            logger.info("Call " + callId + " has no media to start");
            return;
        }
        logger.info("Starting the media of call " + callId);
        stream.start();
    }

    /**
     * Stops the stream and closes its sockets.
     */
    public synchronized void close()
    {
        closeStream();
        transportManager.close();
    }

    /**
     * @return the URL of the "u=" line of the peer's last SDP, or null
     */
    public synchronized URL getCallInfoURL()
    {
        return callInfoURL;
    }

    /**
     * Makes a quality control when supported; drops it when not.
     */
    public synchronized void setSupportQualityControls(boolean supported)
    {
        if (!supported)
            qualityControl = null;
        else if (qualityControl == null)
            qualityControl = new QualityControlImpl();
    }

    /**
     * @return the quality control, or null when it is not supported
     */
    public synchronized QualityControl getQualityControl()
    {
        return qualityControl;
    }

    /**
     * @return false: the media is not encrypted
     */
    public boolean isSecure()
    {
        return false;
    }

    public synchronized boolean isLocallyOnHold()
    {
        return locallyOnHold;
    }

    /**
     * Sets whether we hold the peer: our next offer or answer then only
     * sends, or is inactive when the peer holds us too.
     */
    public synchronized void setLocallyOnHold(boolean locallyOnHold)
    {
        this.locallyOnHold = locallyOnHold;
    }

    /**
     * @return whether the peer's last SDP holds us: its audio is sendonly or
     * inactive
     */
    public synchronized boolean isRemotelyOnHold()
    {
        return remotelyOnHold;
    }

    private static SessionDescription parseOffer(String offer)
        throws OperationFailedException
    {
        try
        {
            return SdpUtils.parseSdpString(offer);
        }
        catch (IllegalArgumentException e)
        {
            throw new OperationFailedException("The offer is not SDP",
                OperationFailedException.ILLEGAL_ARGUMENT, e);
        }
    }

    /**
     * Takes the call's audio device and its sockets for the next SDP.
     */
    private void useAudioDevice()
        throws OperationFailedException
    {
        MediaDevice audioDevice = peer.getCall().getDefaultDevice(MediaType.AUDIO);
        if (audioDevice == null
            || audioDevice.getDirection() == MediaDirection.INACTIVE)
        {
            throw new OperationFailedException("No usable audio device",
                OperationFailedException.GENERAL_ERROR);
        }
        connector = transportManager.getStreamConnector(MediaType.AUDIO);
        device = audioDevice;
    }

    /**
     * @return the direction that the hold allows us
     */
    private MediaDirection getHoldDirection()
    {
        if (!locallyOnHold)
            return MediaDirection.SENDRECV;
        return remotelyOnHold ? MediaDirection.INACTIVE : MediaDirection.SENDONLY;
    }

    /**
     * @return the SDP transport of our sockets
     */
    private String getTransport()
    {
        return (connector.getProtocol() == StreamConnector.Protocol.TCP)
            ? "TCP/RTP/AVP" : "RTP/AVP";
    }

    private MediaDescription createMediaDescription(
        Map<Integer, MediaFormat> formats, MediaDirection direction)
        throws SdpException
    {
        return SdpUtils.createMediaDescription(MediaType.AUDIO.toString(),
            connector.getDataSocket().getLocalPort(), getTransport(), formats,
            direction, connector.getControlSocket().getLocalPort());
    }

    private String createSdp(Vector<MediaDescription> media)
        throws SdpException
    {
        return SdpUtils.createSessionDescription(
            transportManager.getLocalAddress(), sessionId, ++sessionVersion,
            media).toString();
    }

    private static boolean isAudio(MediaDescription md)
        throws SdpException
    {
        return MediaType.AUDIO.toString().equals(md.getMedia().getMediaType());
    }

    /**
     * @return the first audio m-line of the SDP, or null
     */
    private static MediaDescription getAudio(SessionDescription sdp)
        throws SdpException
    {
        for (MediaDescription md : SdpUtils.extractMediaDescriptions(sdp))
        {
            if (isAudio(md))
                return md;
        }
        return null;
    }

    /**
     * @return the formats of the m-line that we support, by the m-line's
     * payload types
     */
    private Map<Integer, MediaFormat> getFormats(MediaDescription md)
        throws SdpException, OperationFailedException
    {
        Map<Integer, MediaFormat> formats
            = new LinkedHashMap<Integer, MediaFormat>();
        Vector<?> payloadTypes = md.getMedia().getMediaFormats(false);
        if (payloadTypes == null)
            return formats;
        for (Object o : payloadTypes)
        {
            int payloadType = Integer.parseInt(o.toString());
            String rtpMap = SdpUtils.getRtpMap(md, payloadType);
            MediaFormat format = null;
            if (rtpMap == null)
            {
                for (MediaFormat supported : device.getSupportedFormats())
                {
                    if (supported.getRTPPayloadType() == payloadType)
                        format = supported;
                }
            }
            else
            {
                String[] encoding = rtpMap.split("/");
                List<MediaFormat> supported = (encoding.length < 2)
                    ? null
                    : getMediaService().getFormatFactory()
                        .getSupportedMediaFormats(encoding[0],
                            Double.parseDouble(encoding[1]));
                if (supported != null && !supported.isEmpty())
                    format = supported.get(0);
            }
            if (format != null)
                formats.put(payloadType, format);
        }
        return formats;
    }

    /**
     * Makes the stream send the first of the formats to the m-line's address
     * in the direction.
     */
    private void updateStream(SessionDescription sdp, MediaDescription md,
                              Map<Integer, MediaFormat> formats,
                              MediaDirection direction)
        throws SdpException, OperationFailedException
    {
        String address = SdpUtils.getConnectionAddress(sdp, md);
        InetSocketAddress rtpAddress
            = new InetSocketAddress(address, md.getMedia().getMediaPort());
        InetSocketAddress rtcpAddress
            = new InetSocketAddress(address, SdpUtils.getRtcpPort(md));
        if (stream == null)
            stream = getMediaService().createMediaStream(connector, device);
        stream.setFormat(formats.values().iterator().next());
        stream.setDirection(direction);
        stream.setTarget(rtpAddress, rtcpAddress);
    }

    private void closeStream()
    {
        if (stream != null)
        {
            stream.stop();
            stream = null;
        }
    }

    /**
     * Keeps what the peer's SDP says of the hold and of the call's URL.
     */
    private void setRemoteDescription(SessionDescription sdp)
        throws SdpException
    {
        MediaDescription audio = getAudio(sdp);
        remotelyOnHold = audio != null && audio.getMedia().getMediaPort() != 0
            && !SdpUtils.getDirection(sdp, audio).allowsReceiving();
        callInfoURL = (sdp.getURI() == null) ? null : sdp.getURI().get();
    }

    private static MediaService getMediaService()
        throws OperationFailedException
    {
        MediaService mediaService = ProtocolMediaActivator.getMediaService();
        if (mediaService == null)
        {
            throw new OperationFailedException("No media service",
                OperationFailedException.INTERNAL_ERROR);
        }
        return mediaService;
    }
}
