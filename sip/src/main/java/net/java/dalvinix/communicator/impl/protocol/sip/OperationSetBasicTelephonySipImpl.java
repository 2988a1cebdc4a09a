/*
 * Runs the SIP calls of one provider: the constructor registers it for seven methods, and the
 * provider then hands it requests, responses, timeouts, I/O errors and dialog ends. Incoming
 * events are matched to a peer by dialog through the active-calls repository and passed to that
 * peer or to a private handler here. Outgoing actions create CallSipImpl objects, add them to the
 * repository and have them invite. Transfers and parks send REFERs, whose responses can go to a
 * handler keyed by Call-ID and CSeq. A REFER we receive starts a new call whose peer is tied to
 * the REFER's dialog, so its state changes go back to the sender by NOTIFY.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.javax.sip.address.SipUri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ReferToHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.WarningHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSet;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.CallPeerListener;
import net.java.dalvinix.communicator.service.protocol.media.MediaAwareCallConference;

import org.apache.log4j.Logger;

/**
 * The SIP calls of a provider: placing, answering, holding, transferring,
 * parking and ending them, and processing the INVITE, ACK, BYE, CANCEL, REFER,
 * NOTIFY (refer) and INFO requests and responses of their dialogs.
 */
public class OperationSetBasicTelephonySipImpl
    implements MethodProcessor, OperationSet
{
    private static final Logger logger
        = Logger.getLogger(OperationSetBasicTelephonySipImpl.class);

    /**
     * Takes the response to a request that was sent on someone's behalf,
     * such as the request that parks a call.
     */
    public interface ResponseHandler
    {
        void processResponse(Response response);
    }

    private final ProtocolProviderServiceSipImpl protocolProvider;
    /**
     * Holds every call made or taken here; each call is added before its first message goes out,
     * and CallSipImpl removes it when its last peer leaves.
     */
    private final ActiveCallsRepositorySipImpl activeCallsRepository
        = new ActiveCallsRepositorySipImpl();
    /**
     * Runs the delayed retries of re-INVITEs that met 491; shutdown cancels it.
     */
    private final TimerScheduler timer = new TimerScheduler();
    /**
     * Picks the random delays of those retries.
     */
    private final Random random = new Random();
    private final List<CallPeerListener> listeners
        = new CopyOnWriteArrayList<CallPeerListener>();
    /** The handlers of responses, by the Call-ID and CSeq of their request. */
    private final Map<String, ResponseHandler> responseHandlers
        = new ConcurrentHashMap<String, ResponseHandler>();
    /** The dialogs of the REFERs that asked for each new peer. */
    private final Map<CallPeerSipImpl, Dialog> referDialogs
        = new ConcurrentHashMap<CallPeerSipImpl, Dialog>();

    public OperationSetBasicTelephonySipImpl(
        ProtocolProviderServiceSipImpl protocolProvider)
    {
        this.protocolProvider = protocolProvider;
        // Registering in the constructor routes these seven methods here as soon as the object
        // exists; NOTIFY is shared with other event packages, so a NOTIFY that is not about a
        // refer is given back by returning false.
        for (String method : new String[] {Request.INVITE, Request.ACK,
                Request.BYE, Request.CANCEL, Request.REFER, Request.NOTIFY,
                Request.INFO})
            protocolProvider.registerMethodProcessor(method, this);
    }

    public ProtocolProviderServiceSipImpl getProtocolProvider()
    {
        return protocolProvider;
    }

    ActiveCallsRepositorySipImpl getActiveCallsRepository()
    {
        return activeCallsRepository;
    }

    public Iterator<CallSipImpl> getActiveCalls()
    {
        return activeCallsRepository.getActiveCalls();
    }

    public void addCallPeerListener(CallPeerListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Tells the listeners, and the REFER that asked for the peer, that its
     * state changed.
     */
    void fireCallPeerStateChanged(CallPeerSipImpl peer,
                                  CallPeerState newState, String reason)
    {
        CallPeerChangeEvent evt = new CallPeerChangeEvent(peer, newState, reason);
        // The copy-on-write list lets listeners be added while an event is being delivered;
        // listeners hear of the change before the REFER's sender does.
        for (CallPeerListener listener : listeners)
            listener.peerStateChanged(evt);

        Dialog referDialog = referDialogs.get(peer);
        // Only final states end the REFER's subscription: CONNECTED reports 200 and the others
        // 503, so a peer that goes BUSY sends a NOTIFY with body "SIP/2.0 503 Service Unavailable"
        // and state terminated, while ALERTING_REMOTE_SIDE sends nothing.
        if (referDialog != null && (newState == CallPeerState.CONNECTED
                || newState == CallPeerState.DISCONNECTED
                || newState == CallPeerState.FAILED
                || newState == CallPeerState.BUSY))
        {
            // The entry is removed before sending so each REFER gets a single final NOTIFY, even
            // when the peer later moves from CONNECTED to DISCONNECTED.
            referDialogs.remove(peer);
            sendReferNotify(referDialog, peer.getJainSipProvider(),
                (newState == CallPeerState.CONNECTED) ? "SIP/2.0 200 OK"
                    : "SIP/2.0 503 Service Unavailable",
                SubscriptionStateHeader.TERMINATED);
        }
    }

    /**
     * Calls the address in a new call.
     *
     * @param callee the address to call
     * @param displayName the name to show of the callee, or null
     * @param conference the conference of the call, or null for its own;
     * each call here has its own media
     */
    public CallSipImpl createCall(String callee, String displayName,
                                  MediaAwareCallConference conference)
        throws OperationFailedException, ParseException
    {
        // An address that can't be parsed throws ParseException here, before any call exists.
        Address address = protocolProvider.parseAddressString(callee);
        if (displayName != null)
            address.setDisplayName(displayName);
        CallSipImpl call = new CallSipImpl(this);
        // The call is registered before its INVITE goes, because responses find their peer through
        // the repository.
        activeCallsRepository.addCall(call);
        call.invite(address, null);
        return call;
    }

    public void hangupCallPeer(CallPeerSipImpl peer)
    {
        peer.hangup();
    }

    public void putOnHold(CallPeerSipImpl peer)
        throws OperationFailedException
    {
        peer.putOnHold(true);
    }

    public void putOffHold(CallPeerSipImpl peer)
        throws OperationFailedException
    {
        peer.putOnHold(false);
    }

    public boolean isSecure(CallPeerSipImpl peer)
    {
        return peer.getMediaHandler().isSecure();
    }

    /**
     * Hangs up every peer of every active call.
     */
    public void shutdown()
    {
        // Peer iterators come from copy-on-write lists, so hang-ups that remove peers do not
        // disturb this loop.
        for (Iterator<CallSipImpl> calls = getActiveCalls(); calls.hasNext(); )
            for (Iterator<CallPeerSipImpl> peers = calls.next().getCallPeers();
                    peers.hasNext(); )
                hangupCallPeer(peers.next());
        // The timer is cancelled only after every peer was told to hang up.
        timer.cancel();
    }

    /**
     * Sends a re-INVITE to the peers of every active call.
     */
    public void reinviteAllCalls()
        throws OperationFailedException
    {
        // The first call whose re-INVITE throws stops the loop, and later calls get none.
        for (Iterator<CallSipImpl> calls = getActiveCalls(); calls.hasNext(); )
            calls.next().reInvite();
    }

    /**
     * Transfers the transferee to the target, both put on hold first: a REFER
     * in the transferee's dialog whose Refer-To replaces the target's dialog.
     */
    public void transfer(CallPeerSipImpl transferee, CallPeerSipImpl target)
        throws OperationFailedException
    {
        // Both peers go on hold before the REFER; a hold failure throws before anything is
        // referred.
        putOnHold(transferee);
        putOnHold(target);
        try
        {
            Address referTo = protocolProvider.parseAddressString(
                target.getAddress());
            Dialog targetDialog = target.getDialog();
            // Replaces names the target's dialog from the target's side: its Call-ID, to-tag as
            // the target's tag (our remote tag) and from-tag as ours. For example, Call-ID abc,
            // remote tag r1 and local tag l1 give abc;to-tag=r1;from-tag=l1, URL-encoded into the
            // Refer-To URI. Without a dialog or a SIP URI, the REFER carries no Replaces.
            if (targetDialog != null && referTo.getURI() instanceof SipURI)
            {
                ((SipURI) referTo.getURI()).setHeader("Replaces",
                    URLEncoder.encode(targetDialog.getCallId().getCallId()
                        + ";to-tag=" + targetDialog.getRemoteTag()
                        + ";from-tag=" + targetDialog.getLocalTag(),
                        "UTF-8"));
            }
            // No handler is given, so processResponse only logs an error status for this REFER.
            sendRefer(transferee, referTo, null);
        }
        catch (ParseException | SipException | UnsupportedEncodingException e)
        {
            throw new OperationFailedException("Could not transfer",
                OperationFailedException.INTERNAL_ERROR, e);
        }
    }

    /**
     * Parks the peer's call in the orbit: a REFER to the orbit in the peer's
     * dialog, whose response goes to the handler.
     */
    public void parkCall(CallPeerSipImpl peer, String orbit,
                         ResponseHandler handler)
        throws OperationFailedException
    {
        try
        {
            // The orbit is parsed as an address, and the REFER's response goes to the handler
            // rather than being logged.
            sendRefer(peer, protocolProvider.parseAddressString(orbit), handler);
        }
        catch (ParseException | SipException e)
        {
            throw new OperationFailedException("Could not park the call",
                OperationFailedException.INTERNAL_ERROR, e);
        }
    }

    /**
     * Sends a REFER in the peer's dialog; its response goes to the handler,
     * when there is one.
     */
    private void sendRefer(CallPeerSipImpl peer, Address referTo,
                           ResponseHandler handler)
        throws SipException, OperationFailedException
    {
        // The peer must already have a dialog; building the REFER from it gives it the dialog's
        // Call-ID, tags and next CSeq.
        Dialog dialog = peer.getDialog();
        Request refer = dialog.createRequest(Request.REFER);
        refer.setHeader(
            protocolProvider.getHeaderFactory().createReferToHeader(referTo));
        // The key is Call-ID and CSeq (Call-ID abc and CSeq 5 give "abc:5"), which processResponse
        // rebuilds from the response. It is stored before sending so a fast response still finds
        // it, and the first REFER response with that key, provisional or final, takes it out.
        if (handler != null)
            responseHandlers.put(dialog.getCallId().getCallId() + ":"
                + ((CSeqHeader) refer.getHeader(CSeqHeader.NAME)).getSeqNumber(),
                handler);
        protocolProvider.sendInDialogRequest(peer.getJainSipProvider(), refer,
            dialog);
    }

    /**
     * Tells the sender of a REFER, in its dialog, how the call it asked for
     * goes (RFC 3515).
     */
    private void sendReferNotify(Dialog dialog, SipProvider jainSipProvider,
                                 String sipfrag, String subscriptionState)
    {
        try
        {
            HeaderFactory headerFactory = protocolProvider.getHeaderFactory();
            // The NOTIFY is built from the REFER's dialog, so it reaches the REFER's sender inside
            // that dialog.
            Request notify = dialog.createRequest(Request.NOTIFY);
            notify.setHeader(headerFactory.createEventHeader("refer"));
            notify.setHeader(
                headerFactory.createSubscriptionStateHeader(subscriptionState));
            // The body is one message/sipfrag status line such as "SIP/2.0 100 Trying"; state
            // active keeps the REFER's subscription open and terminated ends it.
            notify.setContent(sipfrag,
                headerFactory.createContentTypeHeader("message", "sipfrag"));
            protocolProvider.sendInDialogRequest(jainSipProvider, notify, dialog);
        }
        catch (Exception e)
        {
            // Failures are only logged, so a lost NOTIFY does not interrupt the state change or
            // REFER that caused it.
            logger.error("Could not send the NOTIFY of the REFER", e);
        }
    }

    public boolean processRequest(RequestEvent requestEvent)
    {
        Request request = requestEvent.getRequest();
        String method = request.getMethod();
        SipProvider jainSipProvider = (SipProvider) requestEvent.getSource();
        ServerTransaction transaction = requestEvent.getServerTransaction();
        logger.debug("Received " + method + " in "
            + request.getHeader(CallIdHeader.NAME));
        try
        {
            // An ACK gets no server transaction, since it takes no response, so its dialog is
            // taken from the event instead.
            if (transaction == null && !Request.ACK.equals(method))
                transaction = jainSipProvider.getNewServerTransaction(request);
        }
        catch (SipException e)
        {
            logger.error("Could not make a server transaction", e);
            return false;
        }
        Dialog dialog = (transaction == null)
            ? requestEvent.getDialog() : transaction.getDialog();
        // The peer is found by dialog; null means the request belongs to none of our calls, as
        // with a new INVITE.
        CallPeerSipImpl peer = activeCallsRepository.findCallPeer(dialog);

        if (Request.INVITE.equals(method))
        {
            // An INVITE in a known dialog is a re-INVITE, such as a hold; any other INVITE starts
            // a new call.
            if (peer != null)
                peer.processReInvite(transaction);
            else
                processInvite(jainSipProvider, transaction);
        }
        else if (Request.NOTIFY.equals(method))
            return processReferNotify(transaction, request, peer);
        else if (peer == null)
        {
            // Other requests outside our calls get 481; an ACK there has no transaction and is
            // dropped.
            if (transaction != null)
                protocolProvider.sayErrorSilently(transaction,
                    Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST);
        }
        else if (Request.ACK.equals(method))
            peer.processAck(transaction, request);
        else if (Request.BYE.equals(method))
            peer.processBye(transaction);
        else if (Request.CANCEL.equals(method))
            peer.processCancel(transaction);
        else if (Request.REFER.equals(method))
            processRefer(transaction, request, dialog, jainSipProvider);
        else
            return false;
        // Every handled branch, the 481 included, reports true; only a request with a known peer
        // and an unlisted method, such as INFO, returns false.
        return true;
    }

    /**
     * Takes a new call; one whose INVITE replaces a call of ours is answered
     * at once and the replaced call ended (RFC 3891).
     */
    private void processInvite(SipProvider jainSipProvider,
                               ServerTransaction transaction)
    {
        CallPeerSipImpl replaced = null;
        Header replaces = transaction.getRequest().getHeader("Replaces");
        if (replaces != null)
        {
            // The Call-ID is the text after the first colon up to the first semicolon, so
            // "Replaces: abc@h;to-tag=1;from-tag=2" gives abc@h. Tags are not compared, and when
            // several peers share that Call-ID the last one found wins.
            String callId = replaces.toString().substring(
                replaces.toString().indexOf(':') + 1).split(";")[0].trim();
            for (Iterator<CallSipImpl> calls = getActiveCalls(); calls.hasNext(); )
                for (Iterator<CallPeerSipImpl> peers = calls.next().getCallPeers();
                        peers.hasNext(); )
                {
                    CallPeerSipImpl peer = peers.next();
                    if (peer.getDialog() != null && callId.equals(
                            peer.getDialog().getCallId().getCallId()))
                        replaced = peer;
                }
        }
        // The new call is registered before processInvite so later requests of its dialog find the
        // peer; the replaced peer is hung up only after the new one was answered.
        CallSipImpl call = new CallSipImpl(this);
        activeCallsRepository.addCall(call);
        call.processInvite(jainSipProvider, transaction, replaced != null);
        if (replaced != null)
            replaced.hangup();
    }

    /**
     * Accepts a REFER in a call and calls its target; the REFER's sender is
     * told how the new call goes.
     */
    private void processRefer(ServerTransaction transaction, Request refer,
                              Dialog dialog, SipProvider jainSipProvider)
    {
        ReferToHeader referTo = (ReferToHeader) refer.getHeader(ReferToHeader.NAME);
        // A REFER with no Refer-To, or in a dialog that is not confirmed, is refused with 400.
        if (referTo == null || dialog.getState() != DialogState.CONFIRMED)
        {
            protocolProvider.sayErrorSilently(transaction, Response.BAD_REQUEST);
            return;
        }
        // A Replaces carried in the Refer-To URI is decoded and taken out of the URI, so it
        // reaches the new INVITE through setReplaces rather than inside the address.
        Address target = (Address) referTo.getAddress().clone();
        String replaces = null;
        try
        {
            if (target.getURI() instanceof SipURI)
            {
                SipURI uri = (SipURI) target.getURI();
                if (uri.getHeader("Replaces") != null)
                    replaces = URLDecoder.decode(uri.getHeader("Replaces"),
                        "UTF-8");
                ((SipUri) uri).removeHeader("Replaces");
            }
            // 202 goes before the first NOTIFY; any failure up to here drops the REFER with only a
            // log entry and no new call.
            transaction.sendResponse(protocolProvider.getMessageFactory()
                .createResponse(Response.ACCEPTED, refer));
        }
        catch (Exception e)
        {
            logger.error("Could not accept the REFER", e);
            return;
        }
        // The first NOTIFY keeps the subscription active; the final one comes from
        // fireCallPeerStateChanged when the new peer reaches a final state.
        sendReferNotify(dialog, jainSipProvider, "SIP/2.0 100 Trying",
            SubscriptionStateHeader.ACTIVE);

        CallSipImpl call = new CallSipImpl(this);
        activeCallsRepository.addCall(call);
        try
        {
            // The new peer is tied to the REFER's dialog only if invite succeeds; otherwise the
            // sender gets 503 at once.
            referDialogs.put(call.invite(target, replaces), dialog);
        }
        catch (OperationFailedException e)
        {
            logger.error("Could not call the target of the REFER", e);
            sendReferNotify(dialog, jainSipProvider,
                "SIP/2.0 503 Service Unavailable",
                SubscriptionStateHeader.TERMINATED);
        }
    }

    /**
     * Takes a NOTIFY about a REFER that we sent: once the transfer succeeds,
     * our call with the transferee ends.
     */
    private boolean processReferNotify(ServerTransaction transaction,
                                       Request notify, CallPeerSipImpl peer)
    {
        EventHeader event = (EventHeader) notify.getHeader(EventHeader.NAME);
        // A NOTIFY of another event package returns false so another processor can take it.
        if (event == null || !"refer".equals(event.getEventType()))
            return false;
        try
        {
            // 200 is sent first, and a failure to send it still lets the body be acted on.
            transaction.sendResponse(protocolProvider.getMessageFactory()
                .createResponse(Response.OK, notify));
        }
        catch (Exception e)
        {
            logger.error("Could not answer the NOTIFY", e);
        }
        SubscriptionStateHeader subscription = (SubscriptionStateHeader)
            notify.getHeader(SubscriptionStateHeader.NAME);
        byte[] sipfrag = notify.getRawContent();
        // Our call with the transferee ends only when the subscription is terminated and the
        // sipfrag status is 2xx, as in "SIP/2.0 200 OK"; a terminated NOTIFY with 503 leaves our
        // call as it is.
        if (peer != null && subscription != null && sipfrag != null
            && SubscriptionStateHeader.TERMINATED.equalsIgnoreCase(
                subscription.getState())
            && new String(sipfrag, StandardCharsets.UTF_8).startsWith("SIP/2.0 2"))
            peer.hangup();
        return true;
    }

    public boolean processResponse(ResponseEvent responseEvent)
    {
        ClientTransaction transaction = responseEvent.getClientTransaction();
        Response response = responseEvent.getResponse();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        // Responses without a client transaction or a CSeq are left to other processors.
        if (transaction == null || cseq == null)
            return false;
        String method = cseq.getMethod();
        int status = response.getStatusCode();
        Dialog dialog = transaction.getDialog();

        // Every REFER response is claimed here: a park's handler takes it, and otherwise, as for a
        // transfer, only a status of 300 or more is logged.
        if (Request.REFER.equals(method))
        {
            ResponseHandler handler = (dialog == null) ? null
                : responseHandlers.remove(dialog.getCallId().getCallId() + ":"
                    + cseq.getSeqNumber());
            if (handler != null)
                handler.processResponse(response);
            else if (status >= 300)
                logger.error("The transfer was refused: " + status);
            return true;
        }
        CallPeerSipImpl peer = activeCallsRepository.findCallPeer(dialog);
        if (peer == null)
            return false;
        // INFO responses in a call are answers to picture fast update requests.
        if (Request.INFO.equals(method))
        {
            peer.processPictureFastUpdate(transaction, response);
            return true;
        }
        // Responses to the call's other methods, such as BYE, are claimed and ignored.
        if (!Request.INVITE.equals(method))
            return true;

        try
        {
            processInviteResponse(peer, transaction, response, status);
        }
        catch (Exception e)
        {
            logger.error("Could not process the " + status + " response", e);
            // Any failure while acting on the response marks the peer failed, with the exception's
            // message as reason.
            peer.setState(CallPeerState.FAILED, e.getMessage());
        }
        return true;
    }

    private void processInviteResponse(CallPeerSipImpl peer,
                                       ClientTransaction transaction,
                                       Response response, int status)
        throws OperationFailedException
    {
        // Order matters: 180 and 183 are tested before the 2xx and 3xx ranges, and 401/407,
        // 486/600, 487 and 491 before the catch-all of 400 and above; other 1xx codes such as 100
        // match no branch and change nothing.
        if (status == Response.RINGING)
            peer.setState(CallPeerState.ALERTING_REMOTE_SIDE);
        else if (status == Response.SESSION_PROGRESS)
            peer.processSessionProgress(transaction, response);
        else if (status / 100 == 2)
            peer.processInviteOK(transaction, response);
        else if (status / 100 == 3)
        {
            ContactHeader contact
                = (ContactHeader) response.getHeader(ContactHeader.NAME);
            // A redirect adds a new peer to the same call towards the first Contact, then ends
            // this peer; with no Contact the peer just disconnects.
            if (contact != null)
                peer.getCall().invite(contact.getAddress(), null);
            peer.setState(CallPeerState.DISCONNECTED, "Redirected");
        }
        else if (status == Response.UNAUTHORIZED
            || status == Response.PROXY_AUTHENTICATION_REQUIRED)
        {
            ClientTransaction retry
                = EventPackageSupport.processAuthenticationChallenge(
                    protocolProvider, transaction, response,
                    peer.getJainSipProvider());
            // The peer keeps the retry's transaction, and its dialog when it has one, so responses
            // to the retry still find this peer by dialog.
            peer.setLatestInviteTransaction(retry);
            if (retry.getDialog() != null)
                peer.setDialog(retry.getDialog());
        }
        else if (status == Response.BUSY_HERE
            || status == Response.BUSY_EVERYWHERE)
            peer.setState(CallPeerState.BUSY);
        else if (status == Response.REQUEST_TERMINATED)
            peer.setState(CallPeerState.DISCONNECTED);
        else if (status == Response.REQUEST_PENDING)
            retryReInvite(peer, transaction.getDialog());
        else if (status >= 400)
        {
            // The Warning text wins over the reason phrase: a 488 whose Warning says "Incompatible
            // media" shows that text rather than "Not Acceptable Here".
            WarningHeader warning
                = (WarningHeader) response.getHeader(WarningHeader.NAME);
            peer.setState(CallPeerState.FAILED,
                (warning != null && warning.getText() != null)
                    ? warning.getText() : response.getReasonPhrase());
        }
    }

    /**
     * Sends the re-INVITE that met 491 Request Pending again after a random
     * delay: 0 to 2 s for the side that did not start the dialog, 2.1 to 4 s
     * for the side that did (RFC 3261 14.1).
     */
    private void retryReInvite(final CallPeerSipImpl peer, Dialog dialog)
    {
        // isServer is true when the peer started the dialog; nextInt(2001) gives 0 to 2000 ms, and
        // 2100 + nextInt(1901) gives 2100 to 4000 ms, so the two sides do not retry at the same
        // moment.
        long delay = dialog.isServer()
            ? random.nextInt(2001)
            : 2100 + random.nextInt(1901);
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                try
                {
                    peer.sendReInvite();
                }
                catch (OperationFailedException e)
                {
                    // A failed retry is only logged, and the peer's state is left as it is.
                    logger.error("Could not send the re-INVITE again", e);
                }
            }
        }, delay);
    }

    public boolean processTimeout(TimeoutEvent timeoutEvent)
    {
        // The transaction is taken from whichever side timed out; only an INVITE timeout fails the
        // peer, and other timeouts in a call are claimed with no change.
        Transaction transaction = timeoutEvent.isServerTransaction()
            ? timeoutEvent.getServerTransaction()
            : timeoutEvent.getClientTransaction();
        CallPeerSipImpl peer
            = activeCallsRepository.findCallPeer(transaction.getDialog());
        if (peer == null)
            return false;
        if (Request.INVITE.equals(transaction.getRequest().getMethod()))
            peer.setState(CallPeerState.FAILED, "The peer did not answer");
        return true;
    }

    public boolean processIOException(IOExceptionEvent exceptionEvent)
    {
        // Transport errors are logged and claimed, and no peer changes state.
        logger.error("Could not reach " + exceptionEvent.getHost() + ":"
            + exceptionEvent.getPort());
        return true;
    }

    public boolean processDialogTerminated(DialogTerminatedEvent event)
    {
        CallPeerSipImpl peer
            = activeCallsRepository.findCallPeer(event.getDialog());
        if (peer == null)
            return false;
        // When the stack ends a call's dialog, its peer is disconnected whatever state it was in.
        peer.setState(CallPeerState.DISCONNECTED);
        return true;
    }

}
