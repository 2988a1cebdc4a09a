/*
 * Keeps one SIP account's state and connects it to a single SIP stack that all providers share.
 * The constructor builds the JAIN-SIP factories, and initialize must run before any other call: it
 * stores the account, picks a registrar connection, joins the shared stack under the class lock
 * and installs the telephony, presence and call-park operation sets. The helper methods build the
 * addresses, Route, Via, Contact and User-Agent headers that outgoing messages need, based on the
 * outbound proxy. Events from the stack go to the MethodProcessors registered for their SIP
 * method, and the first one that returns true claims the event.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.net.InetSocketAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;

import net.java.dalvinix.communicator.impl.protocol.sip.net.ProxyConnection;
import net.java.dalvinix.communicator.service.dns.DnssecException;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSet;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.OperationSetPresence;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.SecurityAuthority;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.apache.log4j.Logger;
import org.jitsi.service.version.Version;

/**
 * The SIP protocol provider of an account: it registers the account with its
 * registrar through the outbound proxy and hands the SIP events of the shared
 * stack to the processors of their methods.
 */
public class ProtocolProviderServiceSipImpl
    implements ProtocolProviderService
{
    /** Not static: tests may stub out this class's static initialization. */
    private final Logger logger
        = Logger.getLogger(ProtocolProviderServiceSipImpl.class);

    /** The stack that all the providers share. */
    private static SipStackSharing sipStackSharing;

    /**
     * Set by initialize and null until then, so every method that reads account properties needs
     * initialize to have run.
     */
    private SipAccountID accountID;
    /**
     * Copied from the account at initialize and set on our address of record in getOurSipAddress.
     */
    private String ourDisplayName;
    private final AddressFactory addressFactory;
    private final HeaderFactory headerFactory;
    private final SipMessageFactory messageFactory;
    /**
     * Null before initialize, which is why getTransport falls back to UDP.
     */
    private ProxyConnection proxyConnection;
    /**
     * Either a registrarless connection or a real registrar connection, chosen in initialize by
     * whether the account has a server address.
     */
    private SipRegistrarConnection sipRegistrarConnection;
    /**
     * Stored by register and null until register is first called.
     */
    private SecurityAuthority securityAuthority;
    /**
     * Created lazily in getSipStatusEnum under the instance lock.
     */
    private SipStatusEnum sipStatusEnum;

    /**
     * Keyed by class name, so one object can sit under several keys, as presence does.
     */
    private final Map<String, OperationSet> supportedOperationSets
        = new ConcurrentHashMap<String, OperationSet>();
    /**
     * Maps a SIP method name to its processors in registration order; the copy-on-write lists let
     * dispatch iterate while processors are still being registered.
     */
    private final Map<String, List<MethodProcessor>> methodProcessors
        = new ConcurrentHashMap<String, List<MethodProcessor>>();
    /**
     * Copy-on-write, so fireRegistrationStateChanged can iterate while listeners are added from
     * other threads.
     */
    private final List<RegistrationStateChangeListener> registrationListeners
        = new CopyOnWriteArrayList<RegistrationStateChangeListener>();

    public ProtocolProviderServiceSipImpl()
    {
        try
        {
            SipFactory factory = SipFactory.getInstance();
            // Makes the JAIN-SIP factory load its implementation classes from the "gov.nist"
            // package prefix.
            factory.setPathName("gov.nist");
            addressFactory = factory.createAddressFactory();
            headerFactory = factory.createHeaderFactory();
        }
        catch (PeerUnavailableException e)
        {
            // The fields are final and cannot be set without the factories, so a missing
            // implementation ends construction with an unchecked exception.
            throw new IllegalStateException("No JAIN-SIP implementation", e);
        }
        // Built last because it is handed this provider.
        messageFactory = new SipMessageFactory(this);
    }

    /**
     * Makes the provider of the account and joins it to the shared stack.
     *
     * @param sipAddress our SIP address
     * @param accountID the account of the provider
     * @throws OperationFailedException when the stack can't be started
     */
    public void initialize(String sipAddress, SipAccountID accountID)
        throws OperationFailedException
    {
        this.accountID = accountID;
        ourDisplayName = accountID.getDisplayName();
        // Created before the registrar connection because both kinds of connection take its
        // transport.
        proxyConnection = ProxyConnection.create(this);

        String registrar
            = accountID.getAccountPropertyString(AccountID.SERVER_ADDRESS);
        // A missing or empty server address means the account has no registrar.
        if (registrar == null || registrar.length() == 0)
        {
            sipRegistrarConnection = new SipRegistrarlessConnection(this,
                proxyConnection.getTransport());
        }
        else
        {
            // The registrar port defaults to 5060 when the account does not set one.
            sipRegistrarConnection = new SipRegistrarConnection(registrar,
                accountID.getAccountPropertyInt(AccountID.SERVER_PORT, ListeningPoint.PORT_5060),
                proxyConnection.getTransport(), this);
        }

        // The stack reference is static and shared, so creating it, joining it and leaving it in
        // shutdown all hold the same class lock and cannot interleave.
        synchronized (ProtocolProviderServiceSipImpl.class)
        {
            try
            {
                // Only the first provider creates the stack, and later ones reuse it.
                if (sipStackSharing == null)
                    sipStackSharing = new SipStackSharing();
            }
            catch (Exception e)
            {
                // A failed creation leaves the reference null, so the next initialize tries again.
                throw new OperationFailedException("Could not start the SIP stack",
                    OperationFailedException.NETWORK_FAILURE, e);
            }
            sipStackSharing.addSipListener(this);
        }
        // Telephony is created first because the call-park set is built from it.
        OperationSetBasicTelephonySipImpl telephony
            = new OperationSetBasicTelephonySipImpl(this);
        addSupportedOperationSet(OperationSetBasicTelephonySipImpl.class,
            telephony);
        // Presence options come from account properties, with these defaults: presence on, P2P
        // mode off, polling period 30 and subscription expiration 3600.
        OperationSetPresenceSipImpl presence = new OperationSetPresenceSipImpl(
            this, accountID.getAccountPropertyBoolean("IS_PRESENCE_ENABLED", true),
            accountID.getAccountPropertyBoolean("FORCE_P2P_MODE", false),
            accountID.getAccountPropertyInt("POLLING_PERIOD", 30),
            accountID.getAccountPropertyInt("SUBSCRIPTION_EXPIRATION", 3600));
        // The same presence object is stored under both interfaces, so either lookup returns one
        // shared instance.
        addSupportedOperationSet(OperationSetPresence.class, presence);
        addSupportedOperationSet(OperationSetPersistentPresence.class, presence);
        addSupportedOperationSet(OperationSetCallParkSipImpl.class,
            new OperationSetCallParkSipImpl(telephony, presence));
        logger.info("Initialized the SIP provider of " + sipAddress);
    }

    /**
     * Registers the account with its registrar, when the phone service is on.
     *
     * @param authority asks the user for the password when the account has none
     */
    public void register(SecurityAuthority authority)
        throws OperationFailedException
    {
        // The authority is stored even when the phone service is off, and then nothing is
        // registered.
        securityAuthority = authority;
        if (ConfigurationUtils.isPhoneServiceEnabled())
            sipRegistrarConnection.register();
    }

    public void unregister()
        throws OperationFailedException
    {
        // Unlike register, this does not check whether the phone service is enabled.
        sipRegistrarConnection.unregister();
    }

    /**
     * Leaves the shared stack, which stops when no provider is left.
     */
    public void shutdown()
    {
        synchronized (ProtocolProviderServiceSipImpl.class)
        {
            // When removeSipListener returns true, the static reference is dropped so that the
            // next initialize builds a new stack.
            if (sipStackSharing.removeSipListener(this))
                sipStackSharing = null;
        }
    }

    public AccountID getAccountID()
    {
        return accountID;
    }

    /**
     * @return the user part of our account's user ID
     */
    public String getUserName()
    {
        String userID = accountID.getAccountPropertyString(AccountID.USER_ID);
        // For a user ID of name@domain this returns name, and without an '@' it returns the whole
        // ID.
        int at = userID.indexOf('@');
        return (at < 0) ? userID : userID.substring(0, at);
    }

    public SecurityAuthority getSecurityAuthority()
    {
        return securityAuthority;
    }

    public SipProvider getDefaultJainSipProvider()
    {
        return sipStackSharing.getJainSipProvider();
    }

    /**
     * @return the port that the stack listens on for the transport
     */
    public int getLocalPort(String transport)
    {
        return sipStackSharing.getLocalPort(transport);
    }

    public AddressFactory getAddressFactory()
    {
        return addressFactory;
    }

    public HeaderFactory getHeaderFactory()
    {
        return headerFactory;
    }

    public SipMessageFactory getMessageFactory()
    {
        return messageFactory;
    }

    /**
     * @return the presence statuses of the provider
     */
    public synchronized SipStatusEnum getSipStatusEnum()
    {
        // Synchronized so that two first calls cannot create two instances.
        if (sipStatusEnum == null)
            sipStatusEnum = new SipStatusEnum("resources/images/protocol/sip");
        return sipStatusEnum;
    }

    public SipRegistrarConnection getRegistrarConnection()
    {
        return sipRegistrarConnection;
    }

    public RegistrationState getRegistrationState()
    {
        return sipRegistrarConnection.getRegistrationState();
    }

    public boolean isRegistered()
    {
        // Only REGISTERED counts, so any state on the way to registration gives false.
        return getRegistrationState() == RegistrationState.REGISTERED;
    }

    /**
     * Parses a SIP address, adding the "sip:" scheme and our domain when it
     * has none.
     */
    public Address parseAddressString(String uriStr)
        throws ParseException
    {
        uriStr = uriStr.trim();
        // Worked example: "123" becomes "123@" plus our domain, then "sip:123@" plus our domain.
        // Input with an '@' keeps its host, and the scheme check ignores case, so "SIPS:x@y" is
        // left as it is.
        if (uriStr.indexOf('@') < 0 && !uriStr.contains(":"))
            uriStr = uriStr + "@" + getOurDomain();
        if (!uriStr.toLowerCase().startsWith("sip:")
            && !uriStr.toLowerCase().startsWith("sips:"))
            uriStr = "sip:" + uriStr;
        return getAddressFactory().createAddress(uriStr);
    }

    private String getOurDomain()
    {
        String userID = accountID.getAccountPropertyString(AccountID.USER_ID);
        int at = userID.indexOf('@');
        // Our domain is the part of the user ID after '@', or the account's service when the ID
        // has no '@'.
        return (at < 0) ? accountID.getService() : userID.substring(at + 1);
    }

    /**
     * @return the address that requests for the host go to first: the
     * outbound proxy, or else the host itself on the default port
     */
    public InetSocketAddress getIntendedDestination(String host)
    {
        try
        {
            // An already resolved proxy address is used as it is; otherwise getNextAddress tries
            // to resolve one, and only a true result makes getAddress usable.
            if (proxyConnection.getAddress() != null
                || proxyConnection.getNextAddress())
                return proxyConnection.getAddress();
        }
        catch (DnssecException e)
        {
            // A DNSSEC failure is logged and falls through to the direct-host fallback instead of
            // failing the request.
            logger.error("Could not resolve the proxy", e);
        }
        // Without a proxy, the host itself on port 5060 is the first hop.
        return new InetSocketAddress(host, ListeningPoint.PORT_5060);
    }

    /**
     * @return the transport to the outbound proxy; UDP before initialize
     */
    public String getTransport()
    {
        return (proxyConnection == null) ? "UDP" : proxyConnection.getTransport();
    }

    /**
     * Routes a request that starts a dialog, or stands alone, through the
     * outbound proxy.
     */
    public void addProxyRoute(Request request)
        throws ParseException, SipException
    {
        // The request URI must be a SipURI, because the cast expects one.
        InetSocketAddress proxy = getIntendedDestination(
            ((SipURI) request.getRequestURI()).getHost());
        // Uses the numeric address when the proxy was resolved, and the unresolved host string
        // otherwise.
        SipURI route = getAddressFactory().createSipURI(null,
            (proxy.getAddress() == null) ? proxy.getHostString()
                : proxy.getAddress().getHostAddress());
        route.setPort(proxy.getPort());
        // The transport is lowercased, so "TCP" gives transport=tcp. The lr parameter marks loose
        // routing, so the request URI stays the real destination.
        route.setTransportParam(getTransport().toLowerCase());
        route.setLrParam();
        request.addHeader(getHeaderFactory().createRouteHeader(
            getAddressFactory().createAddress(route)));
    }

    /**
     * @param intendedDestination where the request goes; its host names our
     * domain when the account has none
     * @return our address of record, with our display name
     */
    public Address getOurSipAddress(SipURI intendedDestination)
        throws ParseException
    {
        String userID = accountID.getAccountPropertyString(AccountID.USER_ID);
        // A user ID without '@' takes the destination's host; for example, "alice" sent to host h
        // gives sip:alice@h. Because an '@' is then present, parseAddressString adds no domain of
        // ours.
        Address address = parseAddressString((userID.indexOf('@') < 0)
            ? userID + "@" + intendedDestination.getHost() : userID);
        address.setDisplayName(ourDisplayName);
        return address;
    }

    /**
     * @return the Via headers of a request that leaves for the destination
     * from this machine's address and port
     */
    public List<ViaHeader> getLocalViaHeaders(Address intendedDestination)
        throws OperationFailedException
    {
        String transport = getTransport();
        try
        {
            // The next hop is the proxy, or else the destination host, and the network address
            // manager picks the local address used to reach it.
            InetSocketAddress next = getIntendedDestination(
                ((SipURI) intendedDestination.getURI()).getHost());
            String localHost = SipActivator.getNetworkAddressManagerService()
                .getLocalHost(next.getAddress()).getHostAddress();
            List<ViaHeader> vias = new ArrayList<ViaHeader>();
            // Exactly one Via is made, with the stack's listening port for the current transport
            // and no branch argument.
            vias.add(getHeaderFactory().createViaHeader(localHost,
                getLocalPort(transport), transport, null));
            return vias;
        }
        catch (ParseException | InvalidArgumentException e)
        {
            // Both parse failures are reported as internal errors, not network errors.
            throw new OperationFailedException("Could not make a Via header",
                OperationFailedException.INTERNAL_ERROR, e);
        }
    }

    /**
     * @return our Contact header for a request or response to the destination
     */
    public ContactHeader getContactHeader(SipURI intendedDestination)
    {
        // The registrar connection chooses which contact address fits the destination.
        return getHeaderFactory().createContactHeader(
            sipRegistrarConnection.getContactAddress(intendedDestination));
    }

    /**
     * @return the User-Agent header naming this application and its version
     */
    public UserAgentHeader getSipCommUserAgentHeader()
    {
        Version version = SipActivator.getVersionService().getCurrentVersion();
        try
        {
            // The product token is the application name, a slash and the version's string form.
            return getHeaderFactory().createUserAgentHeader(
                Collections.singletonList(
                    version.getApplicationName() + "/" + version));
        }
        catch (ParseException e)
        {
            // Rethrown unchecked so that callers need no handling for a header built from the
            // application's own version.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends the request in the dialog, through a new client transaction.
     */
    public ClientTransaction sendInDialogRequest(SipProvider sipProvider,
                                                 Request request,
                                                 Dialog dialog)
        throws OperationFailedException
    {
        logger.debug("Sending " + request.getMethod() + " in "
            + request.getHeader(CallIdHeader.NAME));
        try
        {
            // The transaction is created from the request first and then sent through the dialog,
            // so the request must belong to that dialog.
            ClientTransaction transaction
                = sipProvider.getNewClientTransaction(request);
            dialog.sendRequest(transaction);
            return transaction;
        }
        catch (SipException e)
        {
            throw new OperationFailedException("Could not send the "
                + request.getMethod(), OperationFailedException.NETWORK_FAILURE, e);
        }
    }

    /**
     * Answers the request of the transaction with the error, logging rather
     * than throwing what fails.
     */
    public void sayErrorSilently(ServerTransaction serverTransaction,
                                 int errorCode)
    {
        try
        {
            // The error response is built from the request the transaction holds.
            serverTransaction.sendResponse(getMessageFactory().createResponse(
                errorCode, serverTransaction.getRequest()));
        }
        catch (Exception e)
        {
            // Any exception is caught, so this can be called from other error paths without a
            // handler of its own.
            logger.error("Could not answer " + errorCode, e);
        }
    }

    /**
     * Makes the operation set available under its class.
     */
    public <T extends OperationSet> void addSupportedOperationSet(
        Class<T> opsetClass, T opset)
    {
        // A second set added under the same class replaces the first.
        supportedOperationSets.put(opsetClass.getName(), opset);
    }

    /**
     * @return the operation set of the class, or null when there is none
     */
    @SuppressWarnings("unchecked")
    public <T extends OperationSet> T getOperationSet(Class<T> opsetClass)
    {
        // The unchecked cast holds because addSupportedOperationSet only stores a T under T's
        // class name.
        return (T) supportedOperationSets.get(opsetClass.getName());
    }

    /**
     * Makes the processor process the events of the method.
     */
    public void registerMethodProcessor(String method, MethodProcessor processor)
    {
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent registrations for one
        // method share one list. Add order is dispatch order, and duplicates are kept.
        methodProcessors.computeIfAbsent(method,
            m -> new CopyOnWriteArrayList<MethodProcessor>()).add(processor);
    }

    public void addRegistrationStateChangeListener(
        RegistrationStateChangeListener listener)
    {
        registrationListeners.add(listener);
    }

    /**
     * Tells the listeners of a change of the registration state.
     */
    public void fireRegistrationStateChanged(RegistrationState newState,
                                             String reason)
    {
        RegistrationStateChangeEvent evt
            = new RegistrationStateChangeEvent(this, newState, reason);
        // Listeners run on the caller's thread in the order they were added, and an exception from
        // one skips the rest.
        for (RegistrationStateChangeListener listener : registrationListeners)
            listener.registrationStateChanged(evt);
    }

    private List<MethodProcessor> getProcessors(String method)
    {
        List<MethodProcessor> processors = methodProcessors.get(method);
        // An empty list makes dispatch loops run zero times for methods with no processors.
        return (processors == null) ? Collections.emptyList() : processors;
    }

    private static String getMethod(Transaction transaction)
    {
        return (transaction == null) ? null : transaction.getRequest().getMethod();
    }

    public void processRequest(RequestEvent event)
    {
        // The first processor that returns true claims the request and the rest are skipped; an
        // unclaimed request is only logged and gets no response here.
        for (MethodProcessor p : getProcessors(event.getRequest().getMethod()))
            if (p.processRequest(event))
                return;
        logger.debug("Nobody processed " + event.getRequest().getMethod());
    }

    public void processResponse(ResponseEvent event)
    {
        // A response is routed by its CSeq method, which is the method of the request it answers;
        // a response without CSeq is dropped.
        CSeqHeader cseq
            = (CSeqHeader) event.getResponse().getHeader(CSeqHeader.NAME);
        if (cseq == null)
            return;
        for (MethodProcessor p : getProcessors(cseq.getMethod()))
            if (p.processResponse(event))
                return;
    }

    public void processTimeout(TimeoutEvent event)
    {
        // The timeout is keyed by the method of the request on whichever side of the transaction
        // timed out.
        Transaction transaction = event.isServerTransaction()
            ? event.getServerTransaction() : event.getClientTransaction();
        for (MethodProcessor p : getProcessors(getMethod(transaction)))
            if (p.processTimeout(event))
                return;
    }

    public void processIOException(IOExceptionEvent event)
    {
        // An IO exception has no method, so it is offered to the processors of every method in the
        // map's iteration order. A processor registered under several methods can be asked more
        // than once.
        for (List<MethodProcessor> processors : methodProcessors.values())
            for (MethodProcessor p : processors)
                if (p.processIOException(event))
                    return;
    }

    public void processDialogTerminated(DialogTerminatedEvent event)
    {
        // Only INVITE processors are told of dialog termination.
        for (MethodProcessor p : getProcessors(Request.INVITE))
            if (p.processDialogTerminated(event))
                return;
    }
}
