package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sdp.MediaDescription;
import javax.sdp.SdpParseException;
import javax.sip.ServerTransaction;
import javax.sip.SipProvider;
import javax.sip.address.Address;
import javax.sip.message.Request;
import javax.sip.message.Response;

import net.java.dalvinix.communicator.impl.protocol.sip.sdp.SdpUtils;
import net.java.dalvinix.communicator.service.protocol.Call;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.util.ConfigurationUtils;
import net.java.dalvinix.communicator.util.Hasher;

import org.apache.log4j.Logger;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.neomedia.MediaType;
import org.jitsi.service.neomedia.device.MediaDevice;

/**
 * A SIP call and its peers.
 */
public class CallSipImpl
    extends Call
{
    private static final Logger logger = Logger.getLogger(CallSipImpl.class);

    private final OperationSetBasicTelephonySipImpl opSet;
    private final List<CallPeerSipImpl> callPeers
        = new CopyOnWriteArrayList<CallPeerSipImpl>();
    private MediaDevice audioDevice;

    private final ProtocolProviderServiceSipImpl protocolProvider;

    public CallSipImpl(OperationSetBasicTelephonySipImpl opSet)
    {
        this.opSet = opSet;
        protocolProvider = opSet.getProtocolProvider();
        logger.debug("New call " + getCallID() + " of account "
            + Hasher.logHasher(protocolProvider.getAccountID()));
    }

    public ProtocolProviderServiceSipImpl getProtocolProvider()
    {
        return protocolProvider;
    }

    public OperationSetBasicTelephonySipImpl getParentOperationSet()
    {
        return opSet;
    }

    public Iterator<CallPeerSipImpl> getCallPeers()
    {
        return callPeers.iterator();
    }

    /**
     * Adds a peer that calls to the address and sends it an INVITE.
     *
     * @param replaces the Replaces header of the INVITE, or null
     */
    public CallPeerSipImpl invite(Address calleeAddress, String replaces)
        throws OperationFailedException
    {
        CallPeerSipImpl peer = new CallPeerSipImpl(calleeAddress, this, null,
            getProtocolProvider().getDefaultJainSipProvider());
        callPeers.add(peer);
        peer.setReplaces(replaces);
        peer.invite();
        return peer;
    }

    /**
     * Forgets the peer, and the call when it has no peer left.
     */
    void removeCallPeer(CallPeerSipImpl peer)
    {
        callPeers.remove(peer);
        if (callPeers.isEmpty())
            opSet.getActiveCallsRepository().removeCall(this);
    }

    /**
     * Creates the peer of an incoming INVITE and answers 180 Ringing, or 486
     * Busy Here when VoIP is off.
     *
     * @param sipProvider the JAIN-SIP provider the INVITE came through
     * @param serverTransaction the transaction of the INVITE
     * @param replacing whether the call replaces another one, and so is
     * answered at once
     * @return the new peer
     */
    public CallPeerSipImpl processInvite(SipProvider sipProvider,
                                         ServerTransaction serverTransaction,
                                         boolean replacing)
    {
        Request invite = serverTransaction.getRequest();
        CallPeerSipImpl peer = new CallPeerSipImpl(
            serverTransaction.getDialog().getRemoteParty(), this,
            serverTransaction, sipProvider);
        callPeers.add(peer);

        String offer = SdpUtils.getContentAsString(invite);
        if (offer != null)
        {
            // Quality controls are for video, when the offer has some.
            boolean video = false;
            try
            {
                for (MediaDescription md : SdpUtils.extractMediaDescriptions(
                        SdpUtils.parseSdpString(offer)))
                    video |= "video".equals(md.getMedia().getMediaType());
            }
            catch (SdpParseException | IllegalArgumentException e)
            {
                logger.error("The offer is not valid SDP", e);
            }
            peer.getMediaHandler().setSupportQualityControls(video);
        }

        try
        {
            if (!ConfigurationUtils.isVoIPEnabled())
            {
                serverTransaction.sendResponse(getProtocolProvider()
                    .getMessageFactory().createResponse(Response.BUSY_HERE, invite));
                peer.setState(CallPeerState.BUSY);
                peer.setState(CallPeerState.DISCONNECTED);
                return peer;
            }
            serverTransaction.sendResponse(getProtocolProvider()
                .getMessageFactory().createResponse(Response.RINGING, invite));
            peer.setState(CallPeerState.INCOMING_CALL);
            peer.preAnswer();
            if (replacing)
                peer.answer();
        }
        catch (Exception e)
        {
            logger.error("Could not answer the INVITE", e);
            peer.setState(CallPeerState.FAILED, e.getMessage());
        }
        return peer;
    }

    /**
     * Sends each peer a re-INVITE with a new offer.
     */
    public void reInvite()
        throws OperationFailedException
    {
        for (CallPeerSipImpl peer : callPeers)
            peer.sendReInvite();
    }

    /**
     * @return the device that the call uses for the media type: the one that
     * was set, else the media service's default
     */
    public MediaDevice getDefaultDevice(MediaType mediaType)
    {
        if (mediaType == MediaType.AUDIO && audioDevice != null)
            return audioDevice;
        MediaService mediaService = SipActivator.getMediaService();
        return (mediaService == null) ? null
            : mediaService.getDefaultDevice(mediaType);
    }

    public void setAudioDevice(MediaDevice audioDevice)
    {
        this.audioDevice = audioDevice;
    }
}
