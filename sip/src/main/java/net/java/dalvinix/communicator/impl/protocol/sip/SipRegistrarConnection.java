/*
 * Tracks the registration state of one account. It drives that state from the REGISTER requests it
 * sends and from the responses the provider hands back through the MethodProcessor callbacks.
 * register and unregister both send through sendRegister, which builds a RequestGenerator and a
 * Call-ID on first use and reuses them afterwards. A 200 OK sets REGISTERED and schedules a new
 * REGISTER shortly before the granted expiry, or sets UNREGISTERED when the expiry is 0. A 401 or
 * 407 challenge is answered at most twice in a row; other final responses, timeouts and I/O errors
 * set CONNECTION_FAILED. Every state change reaches the provider's listeners through
 * setRegistrationState.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.javax.sip.message.SIPResponse;

import java.net.InetSocketAddress;
import java.text.ParseException;

import javax.sip.ClientTransaction;
import javax.sip.IOExceptionEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import com.dratavik.sip.utilities.message.RequestGenerator;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;

import org.apache.log4j.Logger;

/**
 * Registers the account of a provider with its registrar, through the
 * outbound proxy, answers the registrar's digest challenges and registers
 * again before the registration expires.
 */
public class SipRegistrarConnection
    implements MethodProcessor
{
    private static final Logger logger
        = Logger.getLogger(SipRegistrarConnection.class);

    /** The expiry that we ask for, in seconds. */
    private static final int DEFAULT_EXPIRES = 600;

    /** How long before the expiry we register again, in seconds. */
    private static final int REREGISTER_MARGIN = 5;

    /**
     * The provider that owns this connection; it supplies factories, addresses and ports, and
     * receives the state changes.
     */
    protected final ProtocolProviderServiceSipImpl sipProvider;
    private final AccountID accountID;
    private final String userID;
    private final String registrarName;
    private final int registrarPort;
    private final String registrationTransport;

    /**
     * Starts at UNREGISTERED and changes only through setRegistrationState; the re-register task
     * reads it before sending.
     */
    private RegistrationState currentState = RegistrationState.UNREGISTERED;
    /**
     * Created on the first send and kept, together with callIdHeader, for every later REGISTER, so
     * all of them share one Call-ID.
     */
    private RequestGenerator requestGenerator;
    private CallIdHeader callIdHeader;
    /**
     * At most one pending re-registration; reRegister replaces it and unregister cancels it.
     */
    private CancellableRunnable reRegisterTask;
    /**
     * Counts challenges answered since the last 200 OK; reset to 0 on an OK and when
     * authentication is given up.
     */
    private int authAttempts;

    public SipRegistrarConnection(String registrarName,
                                  int registrarPort,
                                  String registrationTransport,
                                  ProtocolProviderServiceSipImpl sipProvider)
    {
        this.registrarName = registrarName;
        this.registrarPort = registrarPort;
        this.registrationTransport = registrationTransport;
        this.sipProvider = sipProvider;
        accountID = sipProvider.getAccountID();
        userID = accountID.getAccountPropertyString(AccountID.USER_ID);
        // Registers itself for the REGISTER method so that the provider can route REGISTER
        // transactions to the callbacks below.
        sipProvider.registerMethodProcessor(Request.REGISTER, this);
    }

    /**
     * Sends a REGISTER to the registrar.
     */
    public synchronized void register()
        throws OperationFailedException
    {
        // Set before sending, so listeners see REGISTERING even when the send fails and
        // sendRegister then moves the state to CONNECTION_FAILED.
        setRegistrationState(RegistrationState.REGISTERING, -1, null);
        sendRegister(DEFAULT_EXPIRES);
    }

    /**
     * Sends a REGISTER with expiry 0, when we are registered.
     */
    public synchronized void unregister()
        throws OperationFailedException
    {
        // Cancelled first, so a pending re-registration cannot send a new REGISTER once
        // unregistering has begun.
        cancelReRegisterTask();
        // When not registered, for example while REGISTERING or after a failure, no request is
        // sent and the state just becomes UNREGISTERED.
        if (currentState != RegistrationState.REGISTERED)
        {
            setRegistrationState(RegistrationState.UNREGISTERED, -1, null);
            return;
        }
        setRegistrationState(RegistrationState.UNREGISTERING, -1, null);
        // Expiry 0 asks the registrar to drop the binding; processOK sees the 0 and sets
        // UNREGISTERED.
        sendRegister(0);
    }

    private void sendRegister(int expires)
        throws OperationFailedException
    {
        try
        {
            SipProvider jainSipProvider = sipProvider.getDefaultJainSipProvider();
            // The next hop for the registrar; the local address chosen below is the one that
            // reaches it.
            InetSocketAddress proxy
                = sipProvider.getIntendedDestination(registrarName);
            // Only on the first send; later sends, re-registrations and unregistration reuse the
            // generator and Call-ID made here.
            if (requestGenerator == null)
            {
                String localHost = SipActivator.getNetworkAddressManagerService()
                    .getLocalHost(proxy.getAddress()).getHostAddress();
                requestGenerator = new RequestGenerator(
                    sipProvider.getMessageFactory(),
                    sipProvider.getHeaderFactory(),
                    sipProvider.getAddressFactory(), jainSipProvider,
                    sipProvider.getUserName(), userID, localHost,
                    registrationTransport, registrarName,
                    sipProvider.getLocalPort(registrationTransport),
                    registrarPort);
                callIdHeader = jainSipProvider.getNewCallId();
            }
            // The address of record is our SIP address in the registrar's domain.
            SipURI aor = (SipURI) sipProvider.getOurSipAddress(
                sipProvider.getAddressFactory().createSipURI(null, registrarName))
                    .getURI();
            Request request = requestGenerator.createRegisterRequest(
                aor, expires, callIdHeader);
            // The proxy route must be in the request before the client transaction is made from
            // it.
            sipProvider.addProxyRoute(request);
            jainSipProvider.getNewClientTransaction(request).sendRequest();
        }
        catch (Exception e)
        {
            // Any failure while building or sending sets CONNECTION_FAILED, then reaches the
            // caller as a NETWORK_FAILURE.
            logger.error("Could not send the REGISTER", e);
            setRegistrationState(RegistrationState.CONNECTION_FAILED, -1,
                e.getMessage());
            throw new OperationFailedException("Could not send the REGISTER",
                OperationFailedException.NETWORK_FAILURE, e);
        }
    }

    /**
     * Takes the 200 OK of a REGISTER: we are registered (or unregistered), and
     * register again before the shorter of the asked and the given expiry.
     */
    public void processOK(ClientTransaction clientTransaction, Response response)
    {
        Request request = clientTransaction.getRequest();
        // The expiry we asked for is taken from the Contact header of the request that was sent.
        int expires = ((ContactHeader) request.getHeader(ContactHeader.NAME))
            .getExpires();
        ExpiresHeader expiresHeader = response.getExpires();
        // The shorter expiry wins: we ask for 600, the registrar answers Expires: 300, so expires
        // is 300 and reRegister fires after 295 s.
        if (expiresHeader != null && expiresHeader.getExpires() < expires)
            expires = expiresHeader.getExpires();
        FromHeader from = (FromHeader) request.getHeader(FromHeader.NAME);
        logger.info("REGISTER of " + from.getAddress() + " answered by "
            + ((SIPResponse) response).getRemoteAddress()
            + ", expires " + expires);

        authAttempts = 0;
        // An expiry of 0 comes from unregister's request, or from a registrar that grants 0;
        // either way nothing is rescheduled.
        if (expires == 0)
        {
            setRegistrationState(RegistrationState.UNREGISTERED, -1, null);
            return;
        }
        setRegistrationState(RegistrationState.REGISTERED, -1, null);
        reRegister(expires);
    }

    /**
     * Schedules the next REGISTER shortly before the expiry, in place of the
     * one scheduled before.
     *
     * @param expires the expiry of the registration, in seconds
     */
    public synchronized void reRegister(int expires)
    {
        // Cancels any earlier task, so each 200 OK leaves exactly one re-registration pending.
        cancelReRegisterTask();
        reRegisterTask = new CancellableRunnable()
        {
            public void run()
            {
                try
                {
                    // Checked when the task runs, so a task that fires after unregistering or a
                    // failure sends nothing.
                    if (currentState == RegistrationState.REGISTERED)
                        sendRegister(DEFAULT_EXPIRES);
                }
                catch (OperationFailedException e)
                {
                    logger.error("Could not register again", e);
                }
            }
        };
        // The delay is in milliseconds: an expiry of 600 gives (600 − 5) × 1000 = 595000 ms.
        SipActivator.getThreadingService().schedule("SIP re-registration",
            reRegisterTask, (expires - REREGISTER_MARGIN) * 1000L);
    }

    /**
     * Called only from synchronized methods, unregister and reRegister.
     */
    private void cancelReRegisterTask()
    {
        if (reRegisterTask != null)
            reRegisterTask.cancel();
        reRegisterTask = null;
    }

    /**
     * Sends the REGISTER again with the credentials that the challenge asks
     * for, unless they were refused already.
     */
    private void processAuthenticationChallenge(ClientTransaction transaction,
                                                Response response)
    {
        // Each challenge increments the count: 401, retry, 401, retry, then a third 401 gives up
        // with AUTHENTICATION_FAILED and resets the count.
        if (++authAttempts > 2)
        {
            authAttempts = 0;
            setRegistrationState(RegistrationState.AUTHENTICATION_FAILED,
                response.getStatusCode(), response.getReasonPhrase());
            return;
        }
        try
        {
            // Sends a new REGISTER carrying credentials on the JAIN-SIP provider; a failure there
            // ends in AUTHENTICATION_FAILED.
            EventPackageSupport.processAuthenticationChallenge(sipProvider,
                transaction, response, sipProvider.getDefaultJainSipProvider());
            // The new request took the next CSeq.
            requestGenerator.getNextCSeq();
        }
        catch (OperationFailedException e)
        {
            setRegistrationState(RegistrationState.AUTHENTICATION_FAILED,
                response.getStatusCode(), e.getMessage());
        }
    }

    public boolean processResponse(ResponseEvent responseEvent)
    {
        ClientTransaction transaction = responseEvent.getClientTransaction();
        Response response = responseEvent.getResponse();
        int status = response.getStatusCode();
        // Provisional responses and responses without a client transaction are ignored, but are
        // still reported as handled.
        if (transaction == null || status < 200)
            return true;
        try
        {
            // A 200 OK, a 401 or 407 challenge, or any other final response, which sets
            // CONNECTION_FAILED with its code and reason.
            if (status == Response.OK)
                processOK(transaction, response);
            else if (status == Response.UNAUTHORIZED
                || status == Response.PROXY_AUTHENTICATION_REQUIRED)
                processAuthenticationChallenge(transaction, response);
            else
                setRegistrationState(RegistrationState.CONNECTION_FAILED,
                    status, response.getReasonPhrase());
        }
        catch (Exception e)
        {
            logger.error("Could not process the REGISTER response", e);
            setRegistrationState(RegistrationState.CONNECTION_FAILED, -1,
                e.getMessage());
        }
        // Always true: each REGISTER response counts as handled, whatever its outcome.
        return true;
    }

    public boolean processTimeout(TimeoutEvent timeoutEvent)
    {
        // A transaction timeout is treated like any other connection failure, with a fixed reason
        // text.
        setRegistrationState(RegistrationState.CONNECTION_FAILED, -1,
            "The registrar did not answer");
        return true;
    }

    public boolean processIOException(IOExceptionEvent exceptionEvent)
    {
        // The reason names the host and port that could not be reached.
        setRegistrationState(RegistrationState.CONNECTION_FAILED, -1,
            "Could not reach " + exceptionEvent.getHost() + ":"
                + exceptionEvent.getPort());
        return true;
    }

    /**
     * Sets the state and tells the provider's listeners when it changes; no
     * listener asks for the reason code, so it is not passed on.
     */
    public void setRegistrationState(RegistrationState newState,
                                     int reasonCode,
                                     String reason)
    {
        RegistrationState oldState = currentState;
        currentState = newState;
        // Listeners hear only real changes; setting the same state twice fires nothing.
        if (oldState != newState)
            sipProvider.fireRegistrationStateChanged(newState, reason);
    }

    public RegistrationState getRegistrationState()
    {
        return currentState;
    }

    /**
     * @return whether the account has no registrar
     */
    public boolean isRegistrarless()
    {
        // Always false: every account this connection serves has a registrar.
        return false;
    }

    /**
     * @return the address to put in the Contact of a request to the
     * destination: our user at the local address and port that reach it
     */
    public Address getContactAddress(SipURI intendedDestination)
    {
        // The local address is the one the network address manager picks to reach the next hop for
        // the destination's host.
        InetSocketAddress next
            = sipProvider.getIntendedDestination(intendedDestination.getHost());
        try
        {
            SipURI contact = sipProvider.getAddressFactory().createSipURI(
                sipProvider.getUserName(),
                SipActivator.getNetworkAddressManagerService()
                    .getLocalHost(next.getAddress()).getHostAddress());
            // The port and transport are those of the registration transport, with the transport
            // lowercased in the parameter, so "TCP" becomes "tcp".
            contact.setPort(sipProvider.getLocalPort(registrationTransport));
            contact.setTransportParam(registrationTransport.toLowerCase());
            return sipProvider.getAddressFactory().createAddress(contact);
        }
        catch (ParseException e)
        {
            // A ParseException from the address factory is rethrown unchecked, so callers need no
            // checked handling.
            throw new IllegalArgumentException(e);
        }
    }
}
