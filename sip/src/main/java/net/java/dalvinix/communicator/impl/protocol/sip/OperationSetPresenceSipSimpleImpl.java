/*
 * Follows contacts' presence and publishes our own over SIP. subscribe sends an out-of-dialog
 * SUBSCRIBE and keys a Subscription by its Call-ID; processResponse stores the dialog and
 * schedules in-dialog refreshes at nine tenths of the granted expiry. Failures, timeouts and
 * terminating NOTIFYs end the subscription, mark the contact offline and, with a polling period,
 * retry later. Incoming NOTIFY bodies are parsed as PIDF to set contact statuses and inform
 * listeners. publishPresenceStatus records our status, stops or restarts the subscriptions on
 * going offline or coming back, and sends PUBLISH, whose entity tag and refresh timer are kept
 * under this object's monitor.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.SIPETagHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.parsers.DocumentBuilderFactory;

import com.dratavik.sip.utilities.message.SipUtil;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.ContactGroup;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.event.ProviderPresenceStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.ContactPresenceStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.ContactPresenceStatusListener;
import net.java.dalvinix.communicator.service.protocol.event.ProviderPresenceStatusListener;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.util.Hasher;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * SIP presence (RFC 3856): follows the presence of our contacts with
 * SUBSCRIBEs and the NOTIFYs they bring, and publishes ours to the presence
 * agent with PUBLISH (RFC 3903). Presence documents are PIDF (RFC 3863) with
 * RPID activities (RFC 4480).
 */
public class OperationSetPresenceSipSimpleImpl
    implements OperationSetPersistentPresence, MethodProcessor
{
    private static final Logger logger
        = Logger.getLogger(OperationSetPresenceSipSimpleImpl.class);

    private static final String PRESENCE = "presence";
    private static final String PIDF_NS = "urn:ietf:params:xml:ns:pidf";
    private static final String RPID_NS = "urn:ietf:params:xml:ns:pidf:rpid";

    /** The statuses that RPID activities give, by activity. */
    private static final Map<String, String> ACTIVITIES = new LinkedHashMap<>();

    /**
     * Maps RPID activity element names to status names; it is used both to read activities from
     * NOTIFY bodies and to write ours in createPidf, and any other activity is ignored.
     */
    static
    {
        ACTIVITIES.put("on-the-phone", SipStatusEnum.ON_THE_PHONE);
        ACTIVITIES.put("busy", SipStatusEnum.BUSY);
        ACTIVITIES.put("away", SipStatusEnum.AWAY);
    }

    private final ProtocolProviderServiceSipImpl provider;
    private final boolean isPresenceEnabled;
    private final boolean forceP2PMode;
    private final int pollingPeriod;
    private final int subscriptionExpiration;
    private final ServerStoredContactListSipImpl serverStoredContactList;
    private final List<ProviderPresenceStatusListener> statusListeners
        = new CopyOnWriteArrayList<ProviderPresenceStatusListener>();
    private final List<ContactPresenceStatusListener> contactListeners
        = new CopyOnWriteArrayList<ContactPresenceStatusListener>();
    /** Our subscriptions, by the Call-ID of their dialogs. */
    private final Map<String, Subscription> subscriptions
        = new ConcurrentHashMap<String, Subscription>();

    /**
     * Null until the first publishPresenceStatus; createPidf reads it, so a full document is only
     * built after a status has been set.
     */
    private PresenceStatus presenceStatus;
    private String statusMessage;
    /** Whether we said we are offline: our subscriptions wait till we don't. */
    private volatile boolean offline;
    /** The entity tag of our publication, null when there is none. */
    private String publishETag;
    /**
     * The pending PUBLISH refresh; a successful PUBLISH response cancels it before scheduling the
     * next.
     */
    private CancellableRunnable publishRefresh;

    /**
     * @param isPresenceEnabled whether we follow and publish presence
     * @param forceP2PMode whether we do without a presence agent, and so
     * publish nothing
     * @param pollingPeriod the seconds after which a failed subscription is
     * tried again; 0 for never
     * @param subscriptionExpiration the expiry of our subscriptions and
     * publications, in seconds
     */
    public OperationSetPresenceSipSimpleImpl(
        ProtocolProviderServiceSipImpl provider,
        boolean isPresenceEnabled,
        boolean forceP2PMode,
        int pollingPeriod,
        int subscriptionExpiration)
    {
        this.provider = provider;
        this.isPresenceEnabled = isPresenceEnabled;
        this.forceP2PMode = forceP2PMode;
        this.pollingPeriod = pollingPeriod;
        this.subscriptionExpiration = subscriptionExpiration;
        serverStoredContactList = new ServerStoredContactListSipImpl(provider);
        // The same object handles incoming requests of these three methods and the responses to
        // the SUBSCRIBEs and PUBLISHes it sends itself.
        for (String method : new String[] {Request.SUBSCRIBE, Request.NOTIFY,
                Request.PUBLISH})
            provider.registerMethodProcessor(method, this);
    }

    /**
     * @return whether both are null or the first equals the second
     */
    public static boolean isEquals(Object a, Object b)
    {
        // Null-safe comparison: isEquals(null, null) is true, isEquals(null, "x") is false, and
        // otherwise a.equals(b) decides.
        return (a == null) ? (b == null) : a.equals(b);
    }

    public String getCurrentStatusMessage()
    {
        return statusMessage;
    }

    public void addProviderPresenceStatusListener(
        ProviderPresenceStatusListener listener)
    {
        statusListeners.add(listener);
    }

    /**
     * Makes the status and message ours. Going offline ends our subscriptions,
     * and coming back starts them again; accounts without a registrar are
     * never offline. With a presence agent, we publish the status to it.
     */
    public void publishPresenceStatus(PresenceStatus status,
                                      String statusMessage)
        throws OperationFailedException
    {
        PresenceStatus oldStatus;
        synchronized (this)
        {
            // Offline is decided from both the status and the registrar: on a registrarless
            // account even the OFFLINE status leaves offline false, so subscriptions never stop
            // there.
            boolean wasOffline = offline;
            offline = !(provider.getRegistrarConnection()
                    instanceof SipRegistrarlessConnection)
                && status.equals(provider.getSipStatusEnum()
                    .getStatus(SipStatusEnum.OFFLINE));
            oldStatus = presenceStatus;
            // Statuses are compared by identity, and a changed message alone also counts as a
            // change.
            boolean changed = (oldStatus != status)
                || !isEquals(this.statusMessage, statusMessage);
            presenceStatus = status;
            this.statusMessage = statusMessage;

            // Only the transitions stop or start subscriptions; repeating OFFLINE, or going from
            // one online status to another, leaves them alone.
            if (offline && !wasOffline)
                endSubscriptions();
            else if (!offline && wasOffline)
                startSubscriptions();

            // A PUBLISH goes out on a change, or when we hold no entity tag yet, as for the first
            // status after registering. Going offline calls publish(false, true), which removes
            // the publication; an online status calls publish(true, false) with a full document.
            if (isPresenceEnabled && !forceP2PMode && provider.isRegistered()
                && (changed || publishETag == null))
                publish(!offline, offline);
        }
        // Listeners are told outside the monitor, and only when the status object changed, not
        // when only the message did.
        if (oldStatus != status)
        {
            ProviderPresenceStatusChangeEvent evt
                = new ProviderPresenceStatusChangeEvent(provider, status);
            for (ProviderPresenceStatusListener listener : statusListeners)
                listener.providerStatusChanged(evt);
        }
    }

    public ContactGroupSipImpl getServerStoredContactListRoot()
    {
        return serverStoredContactList.getRootGroup();
    }

    /**
     * @return the contact whose address is the ID, or null
     */
    public ContactSipImpl resolveContactID(String contactID)
    {
        return serverStoredContactList.getRootGroup().findContactByID(contactID);
    }

    /**
     * Adds a contact with the ID to the group, the root when the group is not
     * ours, and subscribes to its presence.
     */
    public ContactSipImpl subscribe(ContactGroup parent, String contactID)
        throws OperationFailedException
    {
        // A group of another implementation is not used; the contact then goes to the root group.
        ContactGroupSipImpl group = (parent instanceof ContactGroupSipImpl)
            ? (ContactGroupSipImpl) parent : serverStoredContactList.getRootGroup();
        ContactSipImpl contact = serverStoredContactList.createContact(group,
            contactID, true, null, false);
        // subscribe(ContactSipImpl) never throws: a SUBSCRIBE that can't go out is logged and
        // retried, so the contact is returned either way. With presence off or while offline no
        // SUBSCRIBE is sent at all.
        subscribe(contact);
        return contact;
    }

    /**
     * Adds a contact for the call park orbit, in our domain, to the group and
     * subscribes to its presence.
     */
    public ContactSipImpl createCallParkSubscriber(String orbitCode,
                                                   ContactGroupSipImpl parent)
        throws OperationFailedException
    {
        ContactSipImpl contact = serverStoredContactList.createContact(parent,
            orbitCode, false, null, false);
        subscribe(contact);
        return contact;
    }

    /**
     * Ends the subscription to the contact and removes it from its group.
     */
    public void unsubscribe(Contact contact)
        throws OperationFailedException
    {
        ContactSipImpl sipContact = (ContactSipImpl) contact;
        ContactGroupSipImpl parent = sipContact.getParentContactGroup();
        // The contact leaves its group first, so a pending retry finds no parent group and does
        // not subscribe again.
        if (parent != null)
            parent.removeContact(sipContact);
        // Every subscription of this contact is ended with an unsubscribing SUBSCRIBE; removing
        // entries during the loop is allowed because the map is concurrent.
        for (Map.Entry<String, Subscription> entry : subscriptions.entrySet())
            if (entry.getValue().contact == sipContact)
                endSubscription(entry.getKey(), true);
    }

    /**
     * Sets the statuses that the PIDF document gives to the contacts that its
     * tuples name: that of the RPID activity of the person, else the basic
     * status of the tuple.
     */
    public void setPidfPresenceStatus(String presenceDoc)
    {
        Document doc;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // A document with a doctype declaration then fails to parse, and like any parse
            // failure it is logged and ignored.
            factory.setFeature(
                "http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = factory.newDocumentBuilder().parse(
                new InputSource(new StringReader(presenceDoc)));
        }
        catch (Exception e)
        {
            logger.error("Could not parse a PIDF document", e);
            return;
        }

        String activity = null;
        // The first RPID element in document order whose local name is a known activity gives one
        // status to every tuple of the document; an rp:busy element, for example, makes every
        // named contact BUSY whatever its basic status.
        NodeList rpid = doc.getElementsByTagNameNS(RPID_NS, "*");
        for (int i = 0; activity == null && i < rpid.getLength(); i++)
            activity = ACTIVITIES.get(rpid.item(i).getLocalName());

        SipStatusEnum statuses = provider.getSipStatusEnum();
        NodeList tuples = doc.getElementsByTagNameNS(PIDF_NS, "tuple");
        for (int i = 0; i < tuples.getLength(); i++)
        {
            Element tuple = (Element) tuples.item(i);
            // The contact's address comes from the tuple's contact element, else from the presence
            // element's entity attribute; tuples naming no contact in our list are skipped.
            String id = getText(tuple, "contact");
            if (id == null)
                id = doc.getDocumentElement().getAttribute("entity");
            ContactSipImpl contact
                = serverStoredContactList.getRootGroup().findContactByID(id);
            if (contact == null)
                continue;
            // Without an activity, a basic of "open" in any case gives ONLINE, and anything else,
            // including a missing basic element, gives OFFLINE.
            String name = (activity != null) ? activity
                : "open".equalsIgnoreCase(getText(tuple, "basic"))
                    ? SipStatusEnum.ONLINE : SipStatusEnum.OFFLINE;
            PresenceStatus status = statuses.getStatus(name);
            // Listeners hear only of real changes; the same status again is not announced.
            if (contact.getPresenceStatus() != status)
                setContactStatus(contact, status);
        }
    }

    public void addContactPresenceStatusListener(
        ContactPresenceStatusListener listener)
    {
        contactListeners.add(listener);
    }

    private void setContactStatus(ContactSipImpl contact, PresenceStatus status)
    {
        ContactPresenceStatusChangeEvent evt
            = new ContactPresenceStatusChangeEvent(contact, status);
        // The contact's status is set before the listeners run, so they read the new value from
        // it.
        contact.setPresenceStatus(status);
        for (ContactPresenceStatusListener listener : contactListeners)
            listener.contactPresenceStatusChanged(evt);
    }

    private static String getText(Element parent, String localName)
    {
        // Searches all descendants in the PIDF namespace, so basic is found inside status. The
        // first match's text is trimmed, and null means there is no such element.
        NodeList nodes = parent.getElementsByTagNameNS(PIDF_NS, localName);
        return (nodes.getLength() == 0) ? null
            : nodes.item(0).getTextContent().trim();
    }

    /**
     * Answers the NOTIFYs of presence; PUBLISH and SUBSCRIBE of presence are
     * not implemented.
     */
    public boolean processRequest(RequestEvent requestEvent)
    {
        Request request = requestEvent.getRequest();
        EventHeader event = (EventHeader) request.getHeader(EventHeader.NAME);
        // Requests of other event packages return false and are left to other processors; presence
        // requests other than NOTIFY get a not-implemented answer.
        if (event == null || !PRESENCE.equalsIgnoreCase(event.getEventType()))
            return false;
        if (!Request.NOTIFY.equals(request.getMethod()))
            return EventPackageSupport.sendNotImplementedResponse(provider,
                requestEvent);

        try
        {
            ServerTransaction transaction = requestEvent.getServerTransaction();
            // When the stack created no server transaction for the NOTIFY, one is made here so the
            // 200 OK can be sent.
            if (transaction == null)
                transaction = ((SipProvider) requestEvent.getSource())
                    .getNewServerTransaction(request);
            // The NOTIFY is answered before its body is handled, and a failure to answer does not
            // stop the handling below.
            transaction.sendResponse(provider.getMessageFactory()
                .createResponse(Response.OK, request));
        }
        catch (SipException | ParseException | InvalidArgumentException e)
        {
            logger.error("Could not answer a NOTIFY", e);
        }

        SubscriptionStateHeader state = (SubscriptionStateHeader)
            request.getHeader(SubscriptionStateHeader.NAME);
        // A terminated subscription state ends the subscription without sending an unsubscribe
        // and, with a polling period, schedules a resubscribe; otherwise any body is read as UTF-8
        // PIDF.
        if (state != null
            && SubscriptionStateHeader.TERMINATED.equalsIgnoreCase(state.getState()))
            endSubscription(getCallId(request), false);
        else if (request.getRawContent() != null)
        {
            setPidfPresenceStatus(new String(request.getRawContent(),
                StandardCharsets.UTF_8));
        }
        return true;
    }

    /**
     * Takes the responses to our SUBSCRIBEs and PUBLISHes.
     */
    public boolean processResponse(ResponseEvent responseEvent)
    {
        // With presence disabled no responses are claimed, since no SUBSCRIBE or PUBLISH is sent
        // then.
        if (!isPresenceEnabled)
            return false;
        ClientTransaction transaction = responseEvent.getClientTransaction();
        Response response = responseEvent.getResponse();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        if (cseq == null)
            return false;
        // Only SUBSCRIBE and PUBLISH responses are handled, told apart by the CSeq method; all
        // others return false.
        if (Request.SUBSCRIBE.equals(cseq.getMethod()))
            processSubscribeResponse(transaction, response);
        else if (Request.PUBLISH.equals(cseq.getMethod()))
            processPublishResponse(transaction, response);
        else
            return false;
        return true;
    }

    private void processSubscribeResponse(ClientTransaction transaction,
                                          Response response)
    {
        String callId = getCallId(response);
        Subscription subscription = subscriptions.get(callId);
        int status = response.getStatusCode();
        // Responses for unknown Call-IDs and provisional 1xx responses are ignored; the
        // subscription waits for a final response.
        if (subscription == null || transaction == null || status < 200)
            return;
        // On 2xx the dialog is taken and a refresh is scheduled at nine tenths of the granted
        // expiry: 3600 seconds gives a refresh after 3240. An expiry of 0 schedules none.
        if (status < 300)
        {
            int expires = getExpires(response, transaction);
            subscription.dialog = transaction.getDialog();
            if (expires > 0)
                subscription.scheduleRefresh(expires);
            return;
        }
        // Any other final response is tried as an authentication challenge. The retried
        // SUBSCRIBE's dialog replaces the old one; without a retry, the subscription ends and is
        // retried after the polling period.
        ClientTransaction retry = answerChallenge(transaction, response);
        if (retry != null)
            subscription.dialog = retry.getDialog();
        else
            endSubscription(callId, false);
    }

    /**
     * Runs under the monitor because it reads and writes publishETag and publishRefresh, which
     * publishPresenceStatus and refreshPublication also use.
     */
    private synchronized void processPublishResponse(
        ClientTransaction transaction, Response response)
    {
        int status = response.getStatusCode();
        if (status < 200)
            return;
        if (status < 300)
        {
            int expires = getExpires(response, transaction);
            SIPETagHeader etag
                = (SIPETagHeader) response.getHeader(SIPETagHeader.NAME);
            // The tag is kept only with a positive expiry; without one, the next
            // publishPresenceStatus sends a PUBLISH even if nothing changed.
            publishETag = (expires > 0 && etag != null) ? etag.getETag() : null;
            // The earlier refresh is cancelled before a new one is scheduled at nine tenths of the
            // expiry.
            if (publishRefresh != null)
                publishRefresh.cancel();
            if (publishETag != null)
                publishRefresh = schedule("SIP PUBLISH refresh",
                    expires * 9 / 10, this::refreshPublication);
        }
        else if (status == Response.CONDITIONAL_REQUEST_FAILED)
        {
            // A 412 means the presence agent no longer knows our tag, so the tag is dropped and a
            // new publication with a full document is sent without If-Match.
            publishETag = null;
            publish(true, false);
        }
        else if (answerChallenge(transaction, response) == null)
        {
            // Any other failure that is not an answerable challenge leaves us with no publication,
            // and the null tag makes the next publishPresenceStatus publish again.
            logger.error("Our presence was refused: " + status);
            publishETag = null;
        }
    }

    /**
     * Sends the request of the transaction again with the credentials that
     * the challenge of the response asks for, unless they were refused.
     *
     * @return the new transaction, or null when the response is no challenge
     * or it can't be answered
     */
    private ClientTransaction answerChallenge(ClientTransaction transaction,
                                              Response response)
    {
        int status = response.getStatusCode();
        // A challenge is answered once. If the request already carried credentials, they were
        // refused, and null is returned so that challenges don't repeat in a loop. Statuses other
        // than 401 and 407 are not a challenge.
        if (transaction == null
            || (status != Response.UNAUTHORIZED
                && status != Response.PROXY_AUTHENTICATION_REQUIRED)
            || transaction.getRequest().getHeader(AuthorizationHeader.NAME) != null
            || transaction.getRequest()
                .getHeader(ProxyAuthorizationHeader.NAME) != null)
            return null;
        try
        {
            return EventPackageSupport.processAuthenticationChallenge(provider,
                transaction, response, provider.getDefaultJainSipProvider());
        }
        catch (OperationFailedException e)
        {
            logger.error("Could not answer the challenge", e);
            return null;
        }
    }

    /**
     * @return the expiry that the response gives, else the one asked for
     */
    private static int getExpires(Response response,
                                  ClientTransaction transaction)
    {
        // The response's Expires wins over the one we asked for: asking for 3600 and being granted
        // 1800 gives 1800. With neither header the result is 0, which means no refresh.
        ExpiresHeader expires = response.getExpires();
        if (expires == null && transaction != null)
            expires = transaction.getRequest().getExpires();
        return (expires == null) ? 0 : expires.getExpires();
    }

    public boolean processTimeout(TimeoutEvent timeoutEvent)
    {
        // Only client transactions of our own SUBSCRIBEs are handled; a timed-out SUBSCRIBE ends
        // its subscription as failed, so it is retried after the polling period.
        if (timeoutEvent.isServerTransaction())
            return false;
        Request request = timeoutEvent.getClientTransaction().getRequest();
        if (!Request.SUBSCRIBE.equals(request.getMethod()))
            return false;
        endSubscription(getCallId(request), false);
        return true;
    }

    /**
     * Refreshes run from the scheduler, so they take the monitor; a publication removed or refused
     * in the meantime has left the tag null, and the refresh then does nothing.
     */
    private synchronized void refreshPublication()
    {
        if (publishETag != null)
            publish(false, false);
    }

    /**
     * Publishes our status to our address of record, with the document when
     * asked, else as a refresh; removes the publication when asked.
     */
    private void publish(boolean withDocument, boolean remove)
    {
        // Removing needs a tag to name the publication; with none there is nothing to remove.
        if (remove && publishETag == null)
            return;
        try
        {
            HeaderFactory headerFactory = provider.getHeaderFactory();
            Address ours = provider.parseAddressString(provider.getUserName());
            // Sent to our own address of record, with Expires 0 when removing and the configured
            // expiry otherwise.
            Request request = createRequest(Request.PUBLISH, ours,
                remove ? 0 : subscriptionExpiration);
            // With a tag, the PUBLISH carries If-Match and refreshes or modifies the existing
            // publication; without one it creates a new publication, which needs the document.
            if (publishETag != null)
                request.setHeader(
                    headerFactory.createSIPIfMatchHeader(publishETag));
            if (withDocument && !remove)
                request.setContent(createPidf(ours.getURI().toString()),
                    headerFactory.createContentTypeHeader("application",
                        "pidf+xml"));
            provider.getDefaultJainSipProvider().getNewClientTransaction(request)
                .sendRequest();
        }
        catch (ParseException | SipException | InvalidArgumentException
               | OperationFailedException e)
        {
            logger.error("Could not publish our presence", e);
        }
    }

    /**
     * Runs the task after the delay, unless the returned task is cancelled
     * before.
     */
    private static CancellableRunnable schedule(String name, long seconds,
                                                Runnable task)
    {
        CancellableRunnable cancellable = new CancellableRunnable()
        {
            public void run()
            {
                task.run();
            }
        };
        // The delay is passed as seconds times 1000, so a 3240-second refresh is passed as
        // 3240000.
        SipActivator.getThreadingService().schedule(name, cancellable,
            seconds * 1000);
        return cancellable;
    }

    /**
     * @return a PIDF document of our status and message, with the RPID
     * activity of the status, if it has one
     */
    private String createPidf(String entity)
    {
        SipStatusEnum statuses = provider.getSipStatusEnum();
        String activity = "";
        // When several activities map to our status the last one wins; a status with no activity
        // leaves the person element empty.
        for (Map.Entry<String, String> entry : ACTIVITIES.entrySet())
            if (statuses.getStatus(entry.getValue()) == presenceStatus)
                activity = "<rp:activities><rp:" + entry.getKey()
                    + "/></rp:activities>";
        // A null or empty message adds no note element.
        String note = (statusMessage == null || statusMessage.isEmpty()) ? ""
            : "<note>" + escapeXml(statusMessage) + "</note>";
        // The entity is escaped once and used both as the presence entity attribute and as the
        // tuple's contact.
        entity = escapeXml(entity);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<presence xmlns=\"" + PIDF_NS + "\""
            + " xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\""
            + " xmlns:rp=\"" + RPID_NS + "\" entity=\"" + entity + "\">\n"
            + "<tuple id=\"t1\"><status><basic>"
            + (presenceStatus.isOnline() ? "open" : "closed")
            + "</basic></status><contact>" + entity + "</contact>" + note
            + "</tuple>\n"
            + "<dm:person id=\"p1\">" + activity + "</dm:person>\n"
            + "</presence>\n";
    }

    private static String escapeXml(String text)
    {
        // The ampersand is replaced first so the entities added after it are not escaped again:
        // "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * @return an out-of-dialog request of the event package to the address,
     * with the expiry, routed through the outbound proxy
     */
    private Request createRequest(String method, Address to, int expires)
        throws ParseException, SipException, InvalidArgumentException,
               OperationFailedException
    {
        HeaderFactory headerFactory = provider.getHeaderFactory();
        // The URI is cloned so the request URI is a separate object from the contact's address.
        SipURI uri = (SipURI) to.getURI().clone();
        // A new request outside any dialog: a fresh Call-ID, CSeq 1, a random From tag, a To
        // header without tag and Max-Forwards 70.
        Request request = provider.getMessageFactory().createRequest(uri,
            method, provider.getDefaultJainSipProvider().getNewCallId(),
            headerFactory.createCSeqHeader(1L, method),
            headerFactory.createFromHeader(provider.getOurSipAddress(uri),
                SipUtil.getRandomId()),
            headerFactory.createToHeader(to, null),
            provider.getLocalViaHeaders(to),
            headerFactory.createMaxForwardsHeader(70));
        setEventHeaders(request, expires);
        provider.addProxyRoute(request);
        return request;
    }

    private void setEventHeaders(Request request, int expires)
        throws ParseException, InvalidArgumentException
    {
        HeaderFactory headerFactory = provider.getHeaderFactory();
        request.setHeader(headerFactory.createEventHeader(PRESENCE));
        request.setHeader(headerFactory.createExpiresHeader(expires));
        // Event and Expires go on every request; Accept goes only on SUBSCRIBE, in or out of a
        // dialog.
        if (Request.SUBSCRIBE.equals(request.getMethod()))
            request.setHeader(headerFactory.createAcceptHeader("application",
                "pidf+xml"));
    }

    private static String getCallId(Message message)
    {
        return ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
    }

    /**
     * Subscribes to the presence of the contact, unless presence is off or we
     * are offline; a SUBSCRIBE that can't be sent is tried again later.
     */
    private void subscribe(ContactSipImpl contact)
    {
        // Presence off or our offline status means no SUBSCRIBE and no retry; startSubscriptions
        // goes over the root group's contacts again when we come back online.
        if (!isPresenceEnabled || offline)
            return;
        Subscription subscription = new Subscription(contact);
        try
        {
            Request request = createRequest(Request.SUBSCRIBE,
                contact.getSipAddress(), subscriptionExpiration);
            request.setHeader(provider.getContactHeader(
                (SipURI) request.getRequestURI()));
            ClientTransaction transaction = provider.getDefaultJainSipProvider()
                .getNewClientTransaction(request);
            // The subscription is keyed by Call-ID before the request is sent, so the response and
            // any NOTIFY can find it when they arrive.
            subscription.dialog = transaction.getDialog();
            subscriptions.put(getCallId(request), subscription);
            transaction.sendRequest();
        }
        catch (ParseException | SipException | InvalidArgumentException
               | OperationFailedException e)
        {
            logger.error("Could not subscribe to "
                + Hasher.logHasher(contact.getAddress()), e);
            // A failure to build or send the SUBSCRIBE leads to the same delayed retry as a failed
            // subscription.
            retryLater(contact);
        }
    }

    /**
     * Subscribes to the contacts of the list that have no subscription.
     */
    private void startSubscriptions()
    {
        for (ContactSipImpl contact
                : serverStoredContactList.getRootGroup().getContacts())
            if (!isSubscribed(contact))
                subscribe(contact);
    }

    private boolean isSubscribed(ContactSipImpl contact)
    {
        // A linear scan by identity over all subscriptions, since they are keyed by Call-ID rather
        // than by contact.
        return subscriptions.values().stream().anyMatch(s -> s.contact == contact);
    }

    private void endSubscriptions()
    {
        // The concurrent map lets endSubscription remove entries while its keys are iterated.
        for (String callId : subscriptions.keySet())
            endSubscription(callId, true);
    }

    /**
     * Forgets the subscription, if we have it, and makes its contact's status
     * offline. We unsubscribe in its dialog when asked, else it failed and is
     * tried again later.
     */
    private void endSubscription(String callId, boolean unsubscribe)
    {
        // Removing first means a second end for the same Call-ID, such as a timeout after a
        // terminating NOTIFY, finds nothing and returns.
        Subscription subscription = subscriptions.remove(callId);
        if (subscription == null)
            return;
        subscription.cancelRefresh();
        // In both cases the pending refresh is cancelled first and the contact is then marked
        // offline.
        setContactStatus(subscription.contact,
            provider.getSipStatusEnum().getStatus(SipStatusEnum.OFFLINE));
        // Unsubscribing sends a SUBSCRIBE with Expires 0 in the dialog; a failed subscription is
        // not unsubscribed but retried.
        if (unsubscribe)
            subscription.sendInDialog(0);
        else
            retryLater(subscription.contact);
    }

    /**
     * Subscribes to the contact after the polling period, if there is one and
     * the contact is still in the list.
     */
    private void retryLater(ContactSipImpl contact)
    {
        // A polling period of 0 disables retries. The check at run time skips contacts removed
        // from their group and contacts subscribed again in the meantime, for example by
        // startSubscriptions.
        if (pollingPeriod > 0)
            schedule("SIP presence retry", pollingPeriod, () -> {
                if (contact.getParentContactGroup() != null
                    && !isSubscribed(contact))
                    subscribe(contact);
            });
    }

    /**
     * Our subscription to the presence of a contact.
     */
    private class Subscription
    {
        final ContactSipImpl contact;
        /**
         * Taken from the first transaction, then from the 2xx response or the challenge retry;
         * in-dialog requests need it to be confirmed.
         */
        Dialog dialog;
        /**
         * The pending in-dialog refresh, null until the first 2xx.
         */
        CancellableRunnable refresh;

        Subscription(ContactSipImpl contact)
        {
            this.contact = contact;
        }

        /**
         * Sends a SUBSCRIBE with the expiry in the dialog, once it is
         * confirmed.
         */
        void sendInDialog(int expires)
        {
            // Nothing is sent before the dialog is confirmed, so ending an unanswered subscription
            // sends no unsubscribe.
            if (dialog == null || dialog.getState() != DialogState.CONFIRMED)
                return;
            try
            {
                Request request = dialog.createRequest(Request.SUBSCRIBE);
                setEventHeaders(request, expires);
                provider.sendInDialogRequest(
                    provider.getDefaultJainSipProvider(), request, dialog);
            }
            catch (SipException | ParseException | InvalidArgumentException
                   | OperationFailedException e)
            {
                logger.error("Could not send a SUBSCRIBE in its dialog", e);
            }
        }

        void scheduleRefresh(int expires)
        {
            cancelRefresh();
            // Each refresh asks again for the configured expiry, and its 2xx response, which
            // shares the dialog's Call-ID, schedules the next refresh. Integer division means a
            // 5-second expiry refreshes after 4 seconds.
            refresh = schedule("SIP SUBSCRIBE refresh", expires * 9 / 10,
                () -> sendInDialog(subscriptionExpiration));
        }

        void cancelRefresh()
        {
            if (refresh != null)
                refresh.cancel();
        }
    }
}
