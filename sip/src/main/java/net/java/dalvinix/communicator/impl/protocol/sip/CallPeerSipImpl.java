/*
 * Drives one peer of a SIP call through its INVITE, re-INVITE, CANCEL, BYE and ACK exchanges,
 * sending our requests and answering the peer's. Each step keeps the current dialog and the latest
 * INVITE transaction, hands SDP offers and answers to the media handler, and moves the peer's
 * state through setState, which tells the operation set's listeners and, on DISCONNECTED or
 * FAILED, closes the media and drops the peer from its call. Hold states follow the media
 * handler's two hold flags through the two reeval methods. The peer's address is also reduced to a
 * number to find its meta contacts in the contact list.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.Transaction;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import com.dratavik.sip.utilities.message.SipUtil;

import net.java.dalvinix.communicator.impl.protocol.sip.sdp.SdpUtils;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetPresence;
import net.java.dalvinix.communicator.util.Hasher;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.apache.log4j.Logger;

/**
 * The peer of a SIP call: its dialog, its INVITE transactions, its state and
 * its media.
 */
public class CallPeerSipImpl
{
    private static final Logger logger = Logger.getLogger(CallPeerSipImpl.class);

    private final Address peerAddress;
    private final CallSipImpl call;
    /**
     * Every new Call-ID and client transaction of this peer, and its in-dialog requests, go
     * through this provider.
     */
    private final SipProvider jainSipProvider;
    private final CallPeerMediaHandlerSipImpl mediaHandler;
    /**
     * Null for an outgoing peer until invite creates its transaction; processInviteOK may replace
     * it with the client transaction's dialog.
     */
    private Dialog dialog;
    /**
     * For an incoming call this starts as the INVITE's server transaction; answer, hangup and
     * processCancel cast it to server or client transaction by the state or its type.
     */
    private Transaction latestInviteTransaction;
    /**
     * Starting as UNKNOWN means the first setState to any other state fires a change.
     */
    private CallPeerState state = CallPeerState.UNKNOWN;
    /** Whether picture fast updates may be sent; a 488 to one stops them. */
    private boolean sendPictureFastUpdate = true;
    /** The Replaces header that our INVITE carries, when it replaces a call. */
    private String replaces;

    /**
     * @param peerAddress the address of the peer
     * @param owningCall the call of the peer
     * @param containingTransaction the INVITE transaction of an incoming
     * call, else null
     * @param sourceProvider the JAIN-SIP provider of the peer's messages
     */
    public CallPeerSipImpl(Address peerAddress, CallSipImpl owningCall,
                           Transaction containingTransaction,
                           SipProvider sourceProvider)
    {
        this.peerAddress = peerAddress;
        this.call = owningCall;
        this.jainSipProvider = sourceProvider;
        // An incoming peer takes its dialog from the INVITE transaction; an outgoing one gets it
        // in invite.
        if (containingTransaction != null)
        {
            latestInviteTransaction = containingTransaction;
            dialog = containingTransaction.getDialog();
        }
        // The media handler reaches the call's audio device and the dialog's Call-ID back through
        // this peer.
        mediaHandler = new CallPeerMediaHandlerSipImpl(this);
    }

    public CallSipImpl getCall()
    {
        return call;
    }

    public ProtocolProviderServiceSipImpl getProtocolProvider()
    {
        return call.getProtocolProvider();
    }

    public Dialog getDialog()
    {
        return dialog;
    }

    public void setDialog(Dialog dialog)
    {
        this.dialog = dialog;
    }

    public Transaction getLatestInviteTransaction()
    {
        return latestInviteTransaction;
    }

    public void setLatestInviteTransaction(Transaction transaction)
    {
        latestInviteTransaction = transaction;
    }

    public SipProvider getJainSipProvider()
    {
        return jainSipProvider;
    }

    public CallPeerMediaHandlerSipImpl getMediaHandler()
    {
        return mediaHandler;
    }

    /**
     * @return the SIP URI of the peer, as a string
     */
    public String getAddress()
    {
        // The whole URI string, parameters included, serves as the presence contact ID and as the
        // source of the peer's number.
        return peerAddress.getURI().toString();
    }

    /**
     * @return the contact of the peer in our presence contacts, or null
     */
    public Contact getContact()
    {
        OperationSetPresence presence
            = getProtocolProvider().getOperationSet(OperationSetPresence.class);
        // Without a presence operation set the peer has no contact.
        return (presence == null) ? null : presence.resolveContactID(getAddress());
    }

    /**
     * @return the meta contacts of the contact list that have the peer's
     * number
     */
    public List<MetaContact> findMetaContacts()
    {
        List<MetaContact> found = new ArrayList<MetaContact>();
        // With no contact list service the list stays empty; otherwise the peer's address is first
        // reduced to its plain number, for example "sip:+1 555-0100@host" to "+15550100".
        MetaContactListService contactList = ServiceUtils.getService(
            SipActivator.getBundleContext(), MetaContactListService.class);
        if (contactList != null)
            findMetaContacts(contactList.getRoot(), SipActivator
                .getPhoneNumberUtils().extractPlainDnFromAddress(getAddress()),
                found);
        return found;
    }

    private static void findMetaContacts(MetaContactGroup group, String number,
                                         List<MetaContact> found)
    {
        // In MetaContactImpl the null detail classes are ignored, and a meta contact matches when
        // any of its contacts' addresses equals the number or reduces to it.
        for (MetaContact metaContact : group.getMetaContacts())
            if (!metaContact.getContactByValue(number, null).isEmpty())
                found.add(metaContact);
        // Depth first: a group's own meta contacts are added before those of its subgroups.
        for (MetaContactGroup subgroup : group.getSubgroups())
            findMetaContacts(subgroup, number, found);
    }

    /**
     * Takes effect only when set before invite builds the request.
     */
    void setReplaces(String replaces)
    {
        this.replaces = replaces;
    }

    public CallPeerState getState()
    {
        return state;
    }

    public void setState(CallPeerState newState)
    {
        setState(newState, null);
    }

    /**
     * Changes the state and tells the listeners; a peer that ends leaves its
     * call and closes its media.
     */
    public void setState(CallPeerState newState, String reason)
    {
        // Repeating the current state does nothing, so listeners hear only real changes and a
        // second DISCONNECTED does not close the media again.
        if (state == newState)
            return;
        state = newState;
        // Listeners are told first; only then, for an ending state, is the media closed and the
        // peer removed from its call.
        call.getParentOperationSet().fireCallPeerStateChanged(this, newState,
            reason);
        if (newState == CallPeerState.DISCONNECTED
            || newState == CallPeerState.FAILED)
        {
            mediaHandler.close();
            call.removeCallPeer(this);
        }
    }

    /**
     * Every SDP body this class sends is typed application/sdp.
     */
    private ContentTypeHeader sdpContentType(HeaderFactory headerFactory)
        throws ParseException
    {
        return headerFactory.createContentTypeHeader("application", "sdp");
    }

    /**
     * Sends the peer an INVITE with our offer, through the outbound proxy.
     */
    public void invite()
        throws OperationFailedException
    {
        ProtocolProviderServiceSipImpl provider = getProtocolProvider();
        HeaderFactory headerFactory = provider.getHeaderFactory();
        try
        {
            SipURI uri = (SipURI) peerAddress.getURI();
            // A fresh Call-ID, CSeq 1, a random From tag and a To header without a tag start a new
            // dialog; Max-Forwards is 70.
            Request invite = provider.getMessageFactory().createRequest(uri,
                Request.INVITE, jainSipProvider.getNewCallId(),
                headerFactory.createCSeqHeader(1L, Request.INVITE),
                headerFactory.createFromHeader(provider.getOurSipAddress(uri),
                    SipUtil.getRandomId()),
                headerFactory.createToHeader(peerAddress, null),
                provider.getLocalViaHeaders(peerAddress),
                headerFactory.createMaxForwardsHeader(70));
            invite.setHeader(provider.getContactHeader(uri));
            invite.setHeader(provider.getSipCommUserAgentHeader());
            // Replaces is added only when setReplaces gave a value, so this INVITE replaces that
            // existing dialog.
            if (replaces != null)
                invite.setHeader(headerFactory.createHeader("Replaces", replaces));
            provider.addProxyRoute(invite);
            // The offer is built before any transaction exists; an OperationFailedException from
            // it reaches the caller with the state unchanged.
            invite.setContent(mediaHandler.createOffer(),
                sdpContentType(headerFactory));
            ContactHeader contact
                = (ContactHeader) invite.getHeader(ContactHeader.NAME);
            logger.info("Calling " + Hasher.logHasher(uri) + " from "
                + contact.getAddress());

            // The transaction, its dialog and CONNECTING are all kept before sending, so responses
            // handled after sendRequest find them in place.
            ClientTransaction transaction
                = jainSipProvider.getNewClientTransaction(invite);
            setLatestInviteTransaction(transaction);
            setDialog(transaction.getDialog());
            setState(CallPeerState.CONNECTING);
            transaction.sendRequest();
        }
        catch (ParseException | SipException | InvalidArgumentException e)
        {
            // A failure to build or send fails the peer, closing its media and removing it from
            // the call, before the error reaches the caller.
            setState(CallPeerState.FAILED, e.getMessage());
            throw new OperationFailedException("Could not send the INVITE",
                OperationFailedException.NETWORK_FAILURE, e);
        }
    }

    /**
     * Sends a re-INVITE with a new offer in the dialog.
     */
    public void sendReInvite()
        throws OperationFailedException
    {
        try
        {
            // The dialog fills in its Call-ID, tags and next CSeq, so the dialog must already
            // exist.
            Request reInvite = dialog.createRequest(Request.INVITE);
            reInvite.setContent(mediaHandler.createOffer(),
                sdpContentType(getProtocolProvider().getHeaderFactory()));
            // The re-INVITE becomes the latest INVITE; the state is not changed here.
            setLatestInviteTransaction(getProtocolProvider()
                .sendInDialogRequest(jainSipProvider, reInvite, dialog));
        }
        catch (ParseException | SipException e)
        {
            throw new OperationFailedException("Could not send the re-INVITE",
                OperationFailedException.NETWORK_FAILURE, e);
        }
    }

    /**
     * Processes the offer of the incoming INVITE early, so that its media
     * can be made ready before the call is answered.
     */
    public void preAnswer()
    {
        // The offer is read from the kept INVITE; an INVITE without a body is left for answer,
        // which then makes the offer.
        String offer = SdpUtils.getContentAsString(
            latestInviteTransaction.getRequest());
        try
        {
            // Only the peer's hold flag and call URL are taken now; a bad offer is only logged, so
            // the call can still be answered or refused.
            if (offer != null)
                mediaHandler.preProcessOffer(offer);
        }
        catch (OperationFailedException | IllegalArgumentException e)
        {
            logger.error("Could not process the offer early", e);
        }
    }

    /**
     * Answers the incoming INVITE with 200 OK and our answer (or our offer,
     * when the INVITE had none).
     */
    public void answer()
        throws OperationFailedException
    {
        // The cast holds for an incoming peer, whose latest INVITE transaction is a server
        // transaction.
        ServerTransaction transaction
            = (ServerTransaction) latestInviteTransaction;
        Request invite = transaction.getRequest();
        ProtocolProviderServiceSipImpl provider = getProtocolProvider();
        try
        {
            Response ok = provider.getMessageFactory().createResponse(
                Response.OK, invite);
            String offer = SdpUtils.getContentAsString(invite);
            // With no offer in the INVITE our 200 OK carries the offer, and the peer's answer
            // comes back in the ACK, which processAck takes.
            ok.setContent((offer == null) ? mediaHandler.createOffer()
                    : mediaHandler.processOffer(offer),
                sdpContentType(provider.getHeaderFactory()));
            transaction.sendResponse(ok);
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException while building the 200 OK is met with 488 Not Acceptable
            // Here and fails the peer.
            provider.sayErrorSilently(transaction, Response.NOT_ACCEPTABLE_HERE);
            setState(CallPeerState.FAILED, e.getMessage());
            throw new OperationFailedException("The offer is not acceptable",
                OperationFailedException.ILLEGAL_ARGUMENT, e);
        }
        catch (ParseException | SipException | InvalidArgumentException e)
        {
            setState(CallPeerState.FAILED, e.getMessage());
            throw new OperationFailedException("Could not answer",
                OperationFailedException.NETWORK_FAILURE, e);
        }
        // Only an incoming call is connected and its media started here; in other states the 200
        // OK is sent and the state left as it is.
        if (state == CallPeerState.INCOMING_CALL)
        {
            setState(CallPeerState.CONNECTED);
            mediaHandler.start();
        }
    }

    /**
     * Ends the call as its state asks: BYE once connected, CANCEL while our
     * INVITE is pending, 486 Busy Here to an incoming call.
     */
    public void hangup()
    {
        ProtocolProviderServiceSipImpl provider = getProtocolProvider();
        try
        {
            if (CallPeerState.isConnected(state))
            {
                // A connected peer ends the dialog with BYE.
                provider.sendInDialogRequest(jainSipProvider,
                    dialog.createRequest(Request.BYE), dialog);
            }
            else if (state == CallPeerState.CONNECTING
                || state == CallPeerState.CONNECTING_WITH_EARLY_MEDIA
                || state == CallPeerState.ALERTING_REMOTE_SIDE)
            {
                // CANCEL is built from our pending INVITE client transaction and sent in a new
                // client transaction of its own.
                jainSipProvider.getNewClientTransaction(
                    ((ClientTransaction) latestInviteTransaction).createCancel())
                        .sendRequest();
            }
            else if (state == CallPeerState.INCOMING_CALL)
            {
                // An unanswered incoming call is refused with 486 Busy Here.
                provider.sayErrorSilently(
                    (ServerTransaction) latestInviteTransaction,
                    Response.BUSY_HERE);
            }
        }
        catch (SipException | OperationFailedException e)
        {
            logger.error("Could not end the call properly", e);
        }
        // In every case, also when sending failed or nothing was sent, the peer ends DISCONNECTED,
        // closing its media and leaving its call.
        setState(CallPeerState.DISCONNECTED);
    }

    /**
     * Puts the peer on hold, or takes it off, with a re-INVITE.
     */
    public void putOnHold(boolean onHold)
        throws OperationFailedException
    {
        // The flag must be set before the re-INVITE, because createOffer reads it: sendonly while
        // only we hold, inactive when the peer holds us too.
        mediaHandler.setLocallyOnHold(onHold);
        sendReInvite();
        // The state moves once the re-INVITE is sent, without waiting for the peer's 200 OK.
        reevalLocalHoldStatus();
    }

    /**
     * Sets the hold state from whether we hold the media.
     */
    public void reevalLocalHoldStatus()
    {
        // Taking hold moves CONNECTED to ON_HOLD_LOCALLY and ON_HOLD_REMOTELY to ON_HOLD_MUTUALLY;
        // releasing it moves back ON_HOLD_LOCALLY to CONNECTED and ON_HOLD_MUTUALLY to
        // ON_HOLD_REMOTELY; other states stay.
        if (mediaHandler.isLocallyOnHold())
        {
            if (state == CallPeerState.CONNECTED)
                setState(CallPeerState.ON_HOLD_LOCALLY);
            else if (state == CallPeerState.ON_HOLD_REMOTELY)
                setState(CallPeerState.ON_HOLD_MUTUALLY);
        }
        else if (state == CallPeerState.ON_HOLD_LOCALLY)
            setState(CallPeerState.CONNECTED);
        else if (state == CallPeerState.ON_HOLD_MUTUALLY)
            setState(CallPeerState.ON_HOLD_REMOTELY);
    }

    /**
     * Sets the hold state from whether the peer holds the media.
     */
    public void reevalRemoteHoldStatus()
    {
        // The peer holds us when its last SDP had live audio that does not let it receive, such as
        // sendonly or inactive; the states move as for local hold, with remote and local swapped.
        if (mediaHandler.isRemotelyOnHold())
        {
            if (state == CallPeerState.CONNECTED)
                setState(CallPeerState.ON_HOLD_REMOTELY);
            else if (state == CallPeerState.ON_HOLD_LOCALLY)
                setState(CallPeerState.ON_HOLD_MUTUALLY);
        }
        else if (state == CallPeerState.ON_HOLD_REMOTELY)
            setState(CallPeerState.CONNECTED);
        else if (state == CallPeerState.ON_HOLD_MUTUALLY)
            setState(CallPeerState.ON_HOLD_LOCALLY);
    }

    /**
     * Answers a re-INVITE in the dialog with our answer, or 488 when its
     * offer is not acceptable.
     */
    public void processReInvite(ServerTransaction serverTransaction)
    {
        // The re-INVITE becomes the latest INVITE first, so a CANCEL that follows answers this one
        // with 487.
        setLatestInviteTransaction(serverTransaction);
        Request reInvite = serverTransaction.getRequest();
        ProtocolProviderServiceSipImpl provider = getProtocolProvider();
        try
        {
            String offer = SdpUtils.getContentAsString(reInvite);
            // With no offer we make one, as answer does; processOffer also updates the stream and
            // the peer's hold flag.
            String sdp = (offer == null) ? mediaHandler.createOffer()
                : mediaHandler.processOffer(offer);
            Response ok = provider.getMessageFactory().createResponse(
                Response.OK, reInvite);
            ok.setContent(sdp, sdpContentType(provider.getHeaderFactory()));
            serverTransaction.sendResponse(ok);
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException gets 488 and any other failure 500; in both cases the
            // hold state is left as it was.
            provider.sayErrorSilently(serverTransaction,
                Response.NOT_ACCEPTABLE_HERE);
            return;
        }
        catch (Exception e)
        {
            logger.error("Could not answer the re-INVITE", e);
            provider.sayErrorSilently(serverTransaction,
                Response.SERVER_INTERNAL_ERROR);
            return;
        }
        // Hold is reevaluated only after the 200 OK went out, from the SDP just taken.
        reevalRemoteHoldStatus();
    }

    /**
     * Answers the peer's BYE; the peer is then disconnected.
     */
    public void processBye(ServerTransaction serverTransaction)
    {
        try
        {
            // A failure to answer is only logged; the peer is still disconnected.
            serverTransaction.sendResponse(getProtocolProvider()
                .getMessageFactory().createResponse(Response.OK,
                    serverTransaction.getRequest()));
        }
        catch (Exception e)
        {
            logger.error("Could not answer the BYE", e);
        }
        // Whether the dialog lives on for subscriptions changes only the log; the peer ends either
        // way.
        if (EventPackageUtils.processByeThenIsDialogAlive(
                serverTransaction.getDialog()))
            logger.debug("The dialog lives on for its subscriptions");
        setState(CallPeerState.DISCONNECTED);
    }

    /**
     * Answers the peer's CANCEL and ends its INVITE with 487.
     */
    public void processCancel(ServerTransaction serverTransaction)
    {
        SipMessageFactory messageFactory
            = getProtocolProvider().getMessageFactory();
        try
        {
            // The CANCEL gets 200 OK, then a pending INVITE that is a server transaction gets 487
            // Request Terminated.
            serverTransaction.sendResponse(messageFactory.createResponse(
                Response.OK, serverTransaction.getRequest()));
            if (latestInviteTransaction instanceof ServerTransaction)
            {
                ServerTransaction invite
                    = (ServerTransaction) latestInviteTransaction;
                invite.sendResponse(messageFactory.createResponse(
                    Response.REQUEST_TERMINATED, invite.getRequest()));
            }
        }
        catch (Exception e)
        {
            logger.error("Could not answer the CANCEL", e);
        }
        // The peer is disconnected even when either response failed.
        setState(CallPeerState.DISCONNECTED);
    }

    /**
     * Takes the ACK of our 200 OK: its answer, if it has one, and the call is
     * established.
     */
    public void processAck(ServerTransaction serverTransaction, Request ack)
    {
        // The ACK carries the answer when our 200 OK carried the offer.
        String answer = SdpUtils.getContentAsString(ack);
        try
        {
            // A bad answer is only logged; the call still connects below.
            if (answer != null)
                mediaHandler.processAnswer(answer);
        }
        catch (Exception e)
        {
            logger.error("The answer in the ACK is not acceptable", e);
        }
        // The first ACK connects the peer and starts media; the ACK of a re-INVITE leaves the
        // state and only updates remote hold.
        if (!CallPeerState.isConnected(state))
        {
            setState(CallPeerState.CONNECTED);
            mediaHandler.start();
        }
        reevalRemoteHoldStatus();
    }

    /**
     * Takes a 183 Session Progress: with an SDP answer, early media starts.
     */
    public void processSessionProgress(ClientTransaction clientTransaction,
                                       Response response)
    {
        ContentLengthHeader length = response.getContentLength();
        ContentTypeHeader type
            = (ContentTypeHeader) response.getHeader(ContentTypeHeader.NAME);
        // A 183 without a body or Content-Type, with a non-SDP body, or while early media already
        // runs is ignored, so only one 183 answer is taken.
        if (length == null || length.getContentLength() == 0 || type == null
            || !"sdp".equalsIgnoreCase(type.getContentSubType())
            || state == CallPeerState.CONNECTING_WITH_EARLY_MEDIA)
            return;
        try
        {
            // The SDP answers our INVITE's offer; if it is not acceptable the state stays and
            // media does not start.
            mediaHandler.processAnswer(SdpUtils.getContentAsString(response));
        }
        catch (Exception e)
        {
            logger.error("The early media answer is not acceptable", e);
            return;
        }
        setState(CallPeerState.CONNECTING_WITH_EARLY_MEDIA);
        mediaHandler.start();
    }

    /**
     * Takes the 200 OK of our INVITE: its SDP, the ACK, and the call is
     * established.
     */
    public void processInviteOK(ClientTransaction clientTransaction,
                                Response ok)
    {
        // The client transaction's dialog replaces the kept one when it has one.
        if (clientTransaction.getDialog() != null)
            setDialog(clientTransaction.getDialog());
        try
        {
            // The ACK takes the CSeq number of the 200 OK, so that it acknowledges that INVITE.
            Request ack = dialog.createAck(
                ((CSeqHeader) ok.getHeader(CSeqHeader.NAME)).getSeqNumber());
            String sdp = SdpUtils.getContentAsString(ok);
            // While early media runs the 183 already gave the answer, so an SDP in the 200 OK is
            // then not taken.
            if (sdp != null)
            {
                // Without an offer in our INVITE, the 200 OK has the offer
                // and the ACK the answer.
                if (SdpUtils.getContentAsString(clientTransaction.getRequest())
                        == null)
                    ack.setContent(mediaHandler.processOffer(sdp),
                        sdpContentType(getProtocolProvider().getHeaderFactory()));
                else if (state != CallPeerState.CONNECTING_WITH_EARLY_MEDIA)
                    mediaHandler.processAnswer(sdp);
            }
            // The ACK is sent even when the 200 OK had no SDP.
            dialog.sendAck(ack);
        }
        catch (Exception e)
        {
            // A failure before sendAck leaves the 200 OK without an ACK and fails the peer, which
            // closes the media and leaves the call.
            logger.error("Could not take the 200 OK", e);
            setState(CallPeerState.FAILED, e.getMessage());
            return;
        }
        // The first 200 OK connects the peer and starts media; while connected, as for a
        // re-INVITE, only the remote hold state is updated.
        if (!CallPeerState.isConnected(state))
        {
            setState(CallPeerState.CONNECTED);
            mediaHandler.start();
        }
        else
            reevalRemoteHoldStatus();
    }

    /**
     * Takes the response to a picture fast update request: a challenge is
     * answered and the update sent again; a 488 stops further updates.
     */
    public void processPictureFastUpdate(ClientTransaction clientTransaction,
                                         Response response)
    {
        int status = response.getStatusCode();
        // A 401 or 407 is passed to EventPackageSupport to answer the challenge and send the
        // request again; statuses other than 488 change nothing.
        if (status == Response.UNAUTHORIZED
            || status == Response.PROXY_AUTHENTICATION_REQUIRED)
        {
            try
            {
                EventPackageSupport.processAuthenticationChallenge(
                    getProtocolProvider(), clientTransaction, response,
                    jainSipProvider);
            }
            catch (OperationFailedException e)
            {
                logger.error("Could not send the picture fast update again", e);
            }
        }
        else if (status == Response.NOT_ACCEPTABLE_HERE)
            sendPictureFastUpdate = false;
    }
}
