package com.dratavik.sip.utilities.message;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

/**
 * This class generates SIP Messages using the JAIN-SIP API.
 */
public class RequestGenerator {
	private final static Logger log = Logger.getLogger(RequestGenerator.class);

	/**
	 * Shared by every request this generator builds, not kept per dialog. The constructor sets 1
	 * and getCseq increments before reading, so the first request carries CSeq 2.
	 */
	private int cseq;
	private MessageFactory messageFactory;
	private HeaderFactory headerFactory;
	private AddressFactory addressFactory;
	private SipProvider sipProvider;
	private String sipURIUser;
	private String userURI;
	private SipURI userSipURI;
	private String contactIPAddress;
	private String signalingTransport;
	private String outboundProxyIPAddress;
	private int listeningPointPort;
	private int proxyPort;

	/**
	 * Off by default. When on, createRequest may append proxyPort to the To host.
	 */
	private boolean allowToHeaderPort = false;

	/**
	 * Creates a new instance of RequestGenerator with all the arguments
	 * to set up JAIN-SIP factories, the user configuration as well
	 * as the necessary To and From headers.
	 *
	 * @param messageFactory
	 * @param headerFactory
	 * @param addressFactory
	 * @param sipProvider
	 * @param sipURIUser
	 * @param userURI
	 * @param contactIPAddress
	 * @param signalingTransport
	 * @param outboundProxyIPAddress
	 * @param listeningPointPort
	 * @param proxyPort
	 */
	public RequestGenerator(MessageFactory messageFactory,
			HeaderFactory headerFactory, AddressFactory addressFactory,
			SipProvider sipProvider, String sipURIUser, String userURI,
			String contactIPAddress, String signalingTransport,
			String outboundProxyIPAddress, int listeningPointPort, int proxyPort) {
		super();
		cseq = 1;
		this.messageFactory = messageFactory;
		this.headerFactory = headerFactory;
		this.addressFactory = addressFactory;
		this.sipProvider = sipProvider;
		this.sipURIUser = sipURIUser;
		this.userURI = userURI;
		this.contactIPAddress = contactIPAddress;
		this.signalingTransport = signalingTransport;
		this.outboundProxyIPAddress = outboundProxyIPAddress;
		this.listeningPointPort = listeningPointPort;
		this.proxyPort = proxyPort;
		// The user URI is built on the outbound proxy address, not the contact address. On failure
		// the error is only logged, construction still succeeds, and getUserSipURI returns null.
		try {
			userSipURI = addressFactory.createSipURI(sipURIUser,
					this.outboundProxyIPAddress);
		}
		catch (Exception e) {
			log.error("Exception constructing RequestGenerator!", e);
		}
	}

	/**
	 * Each call consumes a sequence number. Calling it just to look at the value leaves a gap in
	 * later requests.
	 */
	public int getNextCSeq() {
		return getCseq();
	}

	/**
	 * Simple accessor method that provides the next unused CSeq sequence
	 * number. This works as a method to increment the CSeq number since
	 * a CSeq header can never be used more than once for a given SIP request.
	 *
	 * @return the next CSeq sequence number.
	 */
	private int getCseq() {
		// Increment first, then read, so no value is handed out twice by one instance.
		cseq++;
		return cseq;
	}

	/**
	 * Sends a SIP Request.
	 *
	 * @param request
	 * @param dialog
	 * @param clientTransaction
	 * @param useClientTransaction
	 * @param useSipProvider
	 *
	 * @throws Exception if any Errors occur sending this request.
	 *
	 * @return ClientTransaction object so client code can update its own
	 * RequestManager if necessary.
	 */
	public ClientTransaction sendRequest(Request request, Dialog dialog,
			ClientTransaction clientTransaction, boolean useClientTransaction,
			boolean useSipProvider) throws Exception {
		log.debug("RequestGenerator.sendRequest()");

		// WARNING! If useClientTransaction is set then it takes precedence over
		// useSipProvider!
		if (useClientTransaction) {
			if (clientTransaction == null)
				clientTransaction = sipProvider.getNewClientTransaction(request);
			if (log.isDebugEnabled())
				log.debug("about to send request:\n" + request);
			// With a dialog, the send goes through the dialog so the request is tied to it;
			// otherwise the transaction sends on its own.
			if (dialog != null)
				dialog.sendRequest(clientTransaction);
			else
				clientTransaction.sendRequest();
			if (log.isDebugEnabled())
				log.debug("request sent:\n" + request);
			return clientTransaction;
		}
		else if (useSipProvider) {
			if (log.isDebugEnabled())
				log.debug("about to send request:\n" + request);
			sipProvider.sendRequest(request);
			if (log.isDebugEnabled())
				log.debug("request sent:\n" + request);
		}
		else {
			if (log.isDebugEnabled())
				log.debug("about to send request:\n" + request);
			sipProvider.sendRequest(request);
			if (log.isDebugEnabled())
				log.debug("request sent:\n" + request);
		}

		// Provider sends are stateless, so the caller gets no transaction to match responses
		// against.
		return null;
	}

	protected SipURI generateRegisterRequestURI(String proxyIP) throws Exception {
		return generateURI(null, proxyIP, true /* addPort */, false /* addTransport */);
	}

	protected SipURI generateURI(String callee, boolean addPort,
			boolean addTransport) throws Exception {
		// A null callee throws here. Surrounding spaces are removed before user and host are split
		// out.
		callee = callee.trim();
		String userName = SipUtil.getUserFromURI(callee, 0);
		String host = SipUtil.getHostFromURI(callee, 0);
		SipURI sipURI = generateURI(userName, host, addPort, addTransport);
		if (log.isDebugEnabled())
			log.debug("SipURI Generated: " + sipURI.toString());
		return sipURI;
	}

	/**
	 * Generates a SipURI, optionally appending a port number or setting
	 * the transport parameter according to the application's configuration.
	 *
	 * @param userName
	 * @param host
	 * @param addPort
	 * @param addTransport
	 * @return a SipURI object that can be used in JAIN-SIP methods.
	 * @throws Exception
	 */
	protected SipURI generateURI(String userName, String host,
			boolean addPort, boolean addTransport) throws Exception {
		// Build the request URI which points to the callee agent.
		SipURI sipURI = addressFactory.createSipURI(userName, host);
		// The port is always proxyPort, even when the host is not the proxy.
		if (addPort) {
			sipURI.setPort(proxyPort);
		}

		// this might not be the right thing to do
		if (addTransport) {
			// The transport parameter comes from the configured signalingTransport.
			sipURI.setTransportParam(signalingTransport);
		}

		if (log.isDebugEnabled())
			log.debug("SipURI Generated: " + sipURI.toString());
		return sipURI;
	}

	/**
	 * Generates a Call-ID for a new SIP Dialog
	 *
	 * @return a new SIP Call-ID
	 */
	private CallIdHeader generateCallId() {
		return sipProvider.getNewCallId();
	}

	/**
	 * Generates a CSeq header
	 *
	 *
	 * @param sequenceNumber
	 * @param method
	 * @return
	 * @throws Exception
	 */
	protected CSeqHeader generateCSeqHeader(int sequenceNumber, String method)
			throws Exception {
		return headerFactory.createCSeqHeader(sequenceNumber, method);
	}

	protected FromHeader generateFromHeader(Address address, String tag)
			throws Exception {
		return headerFactory.createFromHeader(address, tag);
	}

	/**
	 * Generates a From header based on the user and host details passed in.
	 * In SIP, the From header represents who the request is _FROM_, irrespective
	 * of whether it was sent by a proxy or DNS SRV or some other means.
	 * <p>
	 * Example: sip:bob@host2.example
	 *
	 * @param userName
	 *            the User to generate the From header for.
	 * @param host
	 *            hostname of the user
	 * @param addPort
	 *            whether to add the port number to the URI or not.
	 * @param addTransport
	 *            whether to add the transport to the FromHeader as a parameter
	 * @param tag
	 *            unique tag to generate for the From header
	 * @return FromHeader object with all the details filled out.
	 * @throws Exception
	 */
	protected FromHeader generateFromHeader(String userName, String host,
			boolean addPort, boolean addTransport, String tag)
			throws Exception {
		if (log.isDebugEnabled())
			log.debug("RequestGenerator.generateFromHeader()");
		SipURI fromURI = generateURI(userName, host, addPort, addTransport);
		Address fromAddress = addressFactory.createAddress(fromURI);
		return generateFromHeader(fromAddress, tag);
	}

	protected ToHeader generateToHeader(Address address, String tag)
			throws Exception {
		return headerFactory.createToHeader(address, tag);
	}

	/**
	 * Generates a To header based on the user and host details passed in.
	 *
	 * @param userName
	 * @param host
	 * @param addPort
	 * @param addTransport
	 * @param tag
	 * @return
	 * @throws Exception
	 */
	protected ToHeader generateToHeader(String userName, String host,
			boolean addPort, boolean addTransport, String tag) throws Exception {
		if (log.isDebugEnabled())
			log.debug("RequestGenerator.generateToHeader()");

		SipURI toURI = generateURI(userName, host, addPort, addTransport);
		if (log.isDebugEnabled())
			log.debug("Creating Address from URI: " + toURI);
		Address toAddress = addressFactory.createAddress(toURI);
		return generateToHeader(toAddress, tag);
	}

	/**
	 * @param ipAddress
	 * @param port
	 * @param transport
	 * @return The ViaHeader, which can be used in a SIP request.
	 * @throws Exception
	 */
	protected ViaHeader generateViaHeader(String ipAddress, int port,
			String transport, boolean generateBranchId) throws Exception {
		if (log.isDebugEnabled())
			log.debug("RequestGenerator.generateViaHeader()");
		// The branch starts unset and is filled only when generateBranchId is true. Every request
		// built in this class asks for one, so each gets a fresh transaction branch.
		ViaHeader viaHeader = headerFactory.createViaHeader(ipAddress, port,
				transport, null);

		if (generateBranchId)
			viaHeader.setBranch(SipUtil.generateBranchId());

		return viaHeader;
	}

	/**
	 * @param ipAddress
	 * @param port
	 * @param transport
	 * @return The List of ViaHeaders, which can be used in a SIP request.
	 * @throws Exception
	 */
	protected List<ViaHeader> generateViaHeaderList(String ipAddress, int port,
			String transport, boolean generateBranchId) throws Exception {
		if (log.isDebugEnabled())
			log.debug("RequestGenerator.generateViaHeaderList()");
		// A single-element list, because messageFactory.createRequest takes its Via headers as a
		// list.
		ArrayList<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
		ViaHeader viaHeader = generateViaHeader(ipAddress, port, transport,
				generateBranchId);
		viaHeaders.add(viaHeader);

		return viaHeaders;
	}

	/**
	 * @return The MaxForwardsHeader, which can be used in a SIP request.
	 * @param int maxForwards
	 * @throws Exception
	 */
	protected MaxForwardsHeader generateMaxForwardsHeader(int maxForwards)
			throws Exception {
		if (log.isDebugEnabled())
			log.debug("RequestGenerator.generateMaxForwardsHeader()");
		return headerFactory.createMaxForwardsHeader(maxForwards);
	}

	/**
	 * Get a ContactHeader from the host IP address and the listening port.
	 *
	 * @return ContactHeader
	 * @throws Exception
	 */
	protected ContactHeader generateContactHeader(String userName, String host,
			boolean addPort, boolean addTransport) throws Exception {
		if (log.isDebugEnabled())
			log.debug("RequestGenerator.generateContactHeader()");
		// The addPort and addTransport arguments do not affect the result. The Contact always
		// carries listeningPointPort, the local listening port, and never a transport parameter.
		SipURI contactURI = generateURI(userName, host, false /* don't add port */,
				false /* don't add transport */);

		contactURI.setPort(listeningPointPort);
		Address contactAddress = addressFactory.createAddress(contactURI);
		return headerFactory.createContactHeader(contactAddress);
	}

	public Request createRequest(String requestName, SipURI requestURI,
			SipURI callerSipURI, SipURI calleeSipURI, boolean addProxyRouteHeader)
					throws Exception {

		// Each use of this overload gets a new Call-ID from the provider, so the request starts a
		// new call.
		CallIdHeader callId = generateCallId();
		return createRequest(requestName, requestURI, callerSipURI, calleeSipURI, addProxyRouteHeader, callId);
	}

	public Request createRequest(String requestName, SipURI requestURI,
			SipURI callerSipURI, SipURI calleeSipURI, boolean addProxyRouteHeader, CallIdHeader callId)
					throws Exception {
		if (log.isDebugEnabled())
			log.debug("RequestGenerator.createRequest()");
		// Every request built here takes the next number from the shared counter.
		CSeqHeader cSeqHeader = generateCSeqHeader(getCseq(), requestName);

		// create FromHeader
		FromHeader fromHeader = generateFromHeader(callerSipURI.getUser(),
				callerSipURI.getHost(), false /* add port */,
				false /* add transport */, SipUtil.getRandomId());

		// create ToHeader
		String toHost = calleeSipURI.getHost();
		// proxyPort is added only when the flag is on, the callee host equals the caller host, and
		// that host has no port yet. For example, "example.org" becomes "example.org:5060". The
		// colon check keeps a port from being added twice.
		if (allowToHeaderPort && toHost.indexOf(":") == -1 && toHost.equals(callerSipURI.getHost()))
			toHost += ":"+proxyPort;
		// No To tag, because these requests open a new exchange; the far end supplies the tag.
		ToHeader toHeader = generateToHeader(calleeSipURI.getUser(), toHost,
				false, false, null);

		List<ViaHeader> viaHeaders = generateViaHeaderList(contactIPAddress,
				listeningPointPort, signalingTransport, true);

		// Each hop lowers Max-Forwards by one, and a request that reaches 0 is not forwarded
		// further. 70 is the usual starting value.
		MaxForwardsHeader maxForwardsHeader = generateMaxForwardsHeader(70);

		Request request = messageFactory.createRequest(requestURI, requestName,
				callId, cSeqHeader, fromHeader, toHeader, viaHeaders,
				maxForwardsHeader);

		// The Contact points at contactIPAddress and the listening port, so later requests in the
		// dialog come back to this agent.
		ContactHeader contactHeader = generateContactHeader(
				callerSipURI.getUser(), contactIPAddress, false, false);
		request.addHeader(contactHeader);

		// add the Route header, if configured to do so.
		if (addProxyRouteHeader) {
			// TODO: Take into account loose/strict Routing

			// TODO: Use the outboundProxyPort
			SipURI sipURI = addressFactory.createSipURI(null,
					outboundProxyIPAddress + ":" + proxyPort);
			sipURI.setLrParam();
			Address address = addressFactory.createAddress(sipURI);
			RouteHeader routeHeader = headerFactory.createRouteHeader(address);
			request.addHeader(routeHeader);
		}

		return request;
	}

	// REQUEST CREATION

	public Request createInviteRequest(SipURI caller, String callee, String sdp, CallIdHeader callId) throws Exception {
		if (log.isDebugEnabled())
			log.debug("RequestGenerator.createInviteRequest()");
		// The callee serves as both request URI and To, with no port or transport.
		SipURI requestURI = generateURI(callee, false /* don't add port */,
				false /* don't add transport */);

		Request invite;
		// A supplied Call-ID keeps the INVITE in an existing call; otherwise a fresh one is
		// generated.
		if (callId != null)
			invite = createRequest(Request.INVITE, requestURI, caller,
					requestURI, false /* don't include a Route header */, callId);
		else
			invite = createRequest(Request.INVITE, requestURI, caller,
					requestURI, false /* don't include a Route header */);

		// With a null sdp the INVITE goes out with no body and no Content-Type.
		if (sdp != null) {
			ContentTypeHeader contentTypeHeader = headerFactory
					.createContentTypeHeader("application", "sdp");
			invite.setContent(sdp, contentTypeHeader);
		}

		return invite;
	}

	public Request createSubscribeRequest(SipURI caller, String callee, int expires) throws Exception {
		if (log.isDebugEnabled())
			log.debug("RequestGenerator.createSubscribeRequest()");
		// Unlike INVITE and MESSAGE, the subscription URI carries proxyPort and the transport
		// parameter.
		SipURI requestURI = generateURI(callee, true /* add port */,
				true /* add transport */);

		Request subscribeRequest = createRequest(Request.SUBSCRIBE, requestURI,
				caller, requestURI, false);

		// EventHeader. ONLY presence is supported at this point
		subscribeRequest.addHeader(headerFactory.createExpiresHeader(expires));
		subscribeRequest.addHeader(headerFactory.createEventHeader(
				"presence"));
		subscribeRequest.addHeader(headerFactory.createAcceptHeader(
				"application", "xpidf+xml"));
		// The length is 0 because no body is set.
		subscribeRequest.setContentLength(headerFactory.createContentLengthHeader(0));

		return subscribeRequest;
	}

	public Request createUnsubscribeRequest(SipURI caller, String callee)
	throws Exception {
		if (log.isDebugEnabled())
			log.debug("RequestGenerator.createUnsubscribeRequest()");

		SipURI requestURI = generateURI(callee, true /* add port */,
				true /* add transport */);

		Request unsubscribeRequest = createRequest(Request.SUBSCRIBE, requestURI,
				caller, requestURI, false);

		// setHeader replaces any Expires header, and an expiry of 0 ends the subscription.
		unsubscribeRequest
		.setHeader(headerFactory.createExpiresHeader(0));

		return unsubscribeRequest;
	}

	public Request createRegisterRequest(SipURI caller, int expires, CallIdHeader callId) throws Exception {
		if (log.isDebugEnabled())
			log.debug("RequestGenerator.createRegisterRequest()");
		// The request URI is the outbound proxy with proxyPort and no user. The caller serves as
		// both From and To, naming the address being registered.
		SipURI requestURI = generateRegisterRequestURI(outboundProxyIPAddress);

		Request registerRequest;
		if (callId != null)
			registerRequest = createRequest(Request.REGISTER, requestURI, caller, caller, false, callId);
		else
			registerRequest = createRequest(Request.REGISTER, requestURI, caller, caller, false);

		// Do not include a Route Header for a REGISTER request
		// EventHeader. ONLY registration is supported at this point

		// Make sure there's an Expires header on the contact address too.

		ContactHeader ch = (ContactHeader) registerRequest.getHeader(ContactHeader.NAME);

		// createRequest always adds a Contact, so this null check only guards. The Contact expiry
		// and the Expires header always carry the same value.
		if (ch != null)
			ch.setExpires(expires);

		registerRequest.addHeader(headerFactory.createExpiresHeader(expires));
		registerRequest.addHeader(headerFactory.createEventHeader(
				"registration"));
		registerRequest.setContentLength(headerFactory.createContentLengthHeader(0));

		return registerRequest;
	}

	/**
	 * Create an AuthorizationHeader or a ProxyAuthorizationHeader for the
	 * SIP Request.
	 *
	 * @param username
	 * @param password
	 * @param proxyhost
	 * @param response
	 * @param newRequest
	 *
	 * @return the new Request with AuthorizationHeader or an unmodified
	 * Request if the method could not generate a new AuthorizationHeader
	 */
	public Request createRequestWithAuthentication(
			String username, String password, String proxyhost,
			Response response, Request newRequest) {
		// newRequest is changed in place and returned. setHeader replaces an earlier header of the
		// same name, so a repeated challenge does not stack credentials.
		Header authHeader = createAuthorizationHeader(
				username, password,
				proxyhost, response);

		if (authHeader == null) {
			log.debug(
					"IMUserAgent, processResponse(), Proxy-Authorization \" +\n" +
					" header is null, the request is not resent");
		} else {
			newRequest.setHeader(authHeader);
		}

		return newRequest;
	}

	/**
	 * Builds a Digest Proxy-Authorization or Authorization header answering
	 * the challenge in the given 407 or 401 response.
	 *
	 * @param response
	 * @return the authorization header, or null if none could be built
	 */
	protected Header createAuthorizationHeader(
			String username,
			String password,
			String proxyhost,
			Response response)
	{
		try
		{
			// The method comes from the challenge's CSeq, which names the challenged request; it
			// goes into the digest.
			CSeqHeader cseqHeader = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
			String method = cseqHeader.getMethod();

			String cnonce = null;
			String nonce = null;
			String realm = null;
			String qop = null;

			String uri = "sip:" + proxyhost + ":" + proxyPort;
			ProxyAuthenticateHeader proxyAuthenticateHeader =
				(ProxyAuthenticateHeader) response.getHeader(ProxyAuthenticateHeader.NAME);

			WWWAuthenticateHeader wwwAuthenticateHeader =
				(WWWAuthenticateHeader) response.getHeader(WWWAuthenticateHeader.NAME);

			// Proxy-Authenticate is checked first. If a response carries both challenges, only the
			// proxy one is answered.
			if (proxyAuthenticateHeader != null)
			{
				nonce = proxyAuthenticateHeader.getNonce();

				realm = proxyAuthenticateHeader.getRealm();

				// Without a realm no digest can be built. Returning null makes the caller resend
				// nothing.
				if (realm == null) {
					System.out.println("Realm is NULL!");
					log.debug(
						"AuthenticationProcess, getProxyAuthorizationHeader(), "+
						"ERROR: the realm is not part of the 407 response!"
					);

					return null;
				}

				// From ProxyAuthenticateHeader
				cnonce = proxyAuthenticateHeader.getParameter("cnonce");
				qop = proxyAuthenticateHeader.getParameter("qop");

				DigestClientAuthenticationMethod digest =
					new DigestClientAuthenticationMethod();

				digest.initialize(
					realm, username, uri,
					nonce, password, method,
					cnonce, "MD5");

				ProxyAuthorizationHeader header =
					headerFactory.createProxyAuthorizationHeader("Digest");

				// Set the parameters of AuthorizationHeader header
				// TODO: use setAttribute method??
				header.setParameter("username", username);
				header.setParameter("realm", realm);
				header.setParameter("uri", uri );
				header.setParameter("algorithm", "MD5");
				header.setParameter("opaque", proxyAuthenticateHeader.getOpaque() != null ? proxyAuthenticateHeader.getOpaque() : "");
				header.setParameter("nonce", nonce);
				// The response is computed from the same values written above. Changing any
				// parameter means changing the initialize arguments to match.
				header.setParameter("response",digest.generateResponse());

				// qop is sent back only when the challenge offered it.
				if (qop != null)
				{
					header.setParameter("qop", qop);
				}

				return header;
			}
			else if (wwwAuthenticateHeader != null)
			{
				nonce = wwwAuthenticateHeader.getNonce();
				realm = wwwAuthenticateHeader.getRealm();

				// The same rules apply as for the proxy challenge, but the result is an
				// Authorization header for a 401.
				if (realm == null) {
					log.debug(
						"AuthenticationProcess, getProxyAuthorizationHeader(), "+
						"ERROR: the realm is not part of the 401 response!");

					return null;
				}

				cnonce = wwwAuthenticateHeader.getParameter("cnonce");
				qop = wwwAuthenticateHeader.getParameter("qop");

				DigestClientAuthenticationMethod digest =
					new DigestClientAuthenticationMethod();

				digest.initialize(realm, username, uri,
					nonce, password, method, cnonce, "MD5");

				AuthorizationHeader header =
					headerFactory.createAuthorizationHeader("Digest");

				// Set the parameters of AuthorizationHeader header
				// TODO: use setAttribute method??
				header.setParameter("username", username);
				header.setParameter("realm", realm);
				header.setParameter("uri", uri );
				header.setParameter("algorithm", "MD5");
				header.setParameter("opaque", wwwAuthenticateHeader.getOpaque() != null ? wwwAuthenticateHeader.getOpaque() : "");
				header.setParameter("nonce", nonce);
				header.setParameter("response",digest.generateResponse());

				if (qop != null)
				{
					header.setParameter("qop", qop);
				}

				return header;
			}
			else
			{
				log.warn("Unable to find an appropriate Authenticate Header");
				return null;
			}
		}
		catch( Exception ex )
		{
			// Any failure, including a missing CSeq, yields null, so the request is left without
			// credentials.
			ex.printStackTrace();
			return null;
		}
	}

	public Request createUnregisterRequest(SipURI caller) throws Exception {
		if (log.isDebugEnabled())
			log.debug("RequestGenerator.createUnregisterRequest()");

		// Unregistering is achieved by sending a (register)
		// request with an Expires header set to 0
		SipURI requestURI = generateRegisterRequestURI(outboundProxyIPAddress);

		// This builds the same kind of registration, with a fresh Call-ID and CSeq. The Expires 0
		// set next asks the registrar to drop the binding.
		Request registerRequest = createRequest(Request.REGISTER, requestURI,
				caller, caller, false);

		// Do not include a Route Header for a REGISTER request

		registerRequest.setHeader(headerFactory.createExpiresHeader(0));
		registerRequest.setContentLength(headerFactory.createContentLengthHeader(0));

		return registerRequest;
	}

	/**
	 * Creates and returns a MESSAGE request populated with the appropriate
	 * To, From and Call-ID information.
	 *
	 * @param caller
	 *          Caller SipURI
	 * @param callee
	 *          Callee uri (assumed to be a string)
	 * @param message
	 *          smssage string
	 * @param callId -
	 * 	optional param to set the Call-ID
	 * @return newly created Message request.
	 */
	public Request createMessageRequest(SipURI caller, String callee,
			String message, CallIdHeader callId) throws Exception {
		if (log.isDebugEnabled())
			log.debug("RequestGenerator.createMessageRequest()");
		SipURI requestURI = generateURI(callee, false /* don't add port */,
				false /* don't add transport */);

		Request messageRequest;
		if (callId != null)
			messageRequest = createRequest(Request.MESSAGE, requestURI, caller,
					requestURI, false  /* don't include a Route header */, callId);
		else
			messageRequest = createRequest(Request.MESSAGE, requestURI, caller,
					requestURI, false  /* don't include a Route header */);

		// ContentTypeHeader
		ContentTypeHeader contentTypeHeader = headerFactory
		.createContentTypeHeader(
				"text", "plain;charset=UTF-8");

		// The body is sent as UTF-8 plain text.
		messageRequest.setContent(message, contentTypeHeader);

		return messageRequest;
	}

	public Request createByeRequest(Dialog dialog, String caller, String callee, CallIdHeader callId)
	throws Exception {
		if (log.isDebugEnabled())
			log.debug("RequestGenerator.createByeRequest()");

		// If this agent made the call, the BYE goes to the callee; otherwise it goes back to the
		// caller.
		boolean originatedHere = caller.equals(userURI);
		// The dialog supplies the base BYE. Contact, From, To, request URI, Via and CSeq are then
		// overwritten below.
		Request byeRequest = dialog.createRequest(Request.BYE);

		if (callId != null) {
			CallIdHeader dCallId = (CallIdHeader) byeRequest.getHeader("Call-ID");
			if (dCallId != null)
				dCallId.setCallId(callId.getCallId());
			else
				byeRequest.setHeader(callId);
		}
		// TODO: what if we have a SIPS request!?

		// @@@ FIXME: add support for optional userSipURI fields, like display names!! (URIs already have an option userinfo field for this!
		byeRequest.setHeader(generateContactHeader(
				SipUtil.getUserFromURI(getUserURI(), 0),
				contactIPAddress,
				false, /* no port */
				false /* no transport */));

		FromHeader newHeader = (FromHeader) byeRequest.getHeader("From");
		// The local tag and party go in From, and the remote ones in To, so the BYE matches the
		// dialog state.
		newHeader.setTag(dialog.getLocalTag());
		newHeader.setAddress(dialog.getLocalParty());

		ToHeader newToHeader = (ToHeader) byeRequest.getHeader("To");
		newToHeader.setTag(dialog.getRemoteTag());
		newToHeader.setAddress(dialog.getRemoteParty());

		// TODO: should we check if the caller/callee values correspond to the
		// To/From in the Dialog object? Or is it safe to assume they would
		// be the same?
		if (originatedHere)
			byeRequest.setRequestURI(generateURI(callee, true, false));
		else
			byeRequest.setRequestURI(generateURI(caller, true, false));

		// A fresh branch makes the BYE its own transaction.
		ViaHeader viaHeader = generateViaHeader(contactIPAddress,
				listeningPointPort, signalingTransport, true);
		byeRequest.setHeader(viaHeader);

		// need to change the CSeq number
		int newcseq = getCseq();
		// The number comes from the shared counter rather than the dialog, so it keeps rising
		// across all requests from this generator.
		CSeqHeader newCSeqHeader =
			(CSeqHeader) byeRequest.getHeader(CSeqHeader.NAME);
		newCSeqHeader.setSequenceNumber(newcseq);

		return byeRequest;
	}

	public Request createCancelRequest(ClientTransaction clientTransaction)
	throws Exception {
		if (log.isDebugEnabled())
			log.debug("RequestGenerator.createCancelRequest()");
		// The CANCEL is derived from the request pending on this transaction.
		return clientTransaction.createCancel();
	}

	/**
	 * Creates an ACK Request for a 2xx response by inspecting the provided
	 * ResponseEvent to retrieve the Dialog and CSeq sequence number.
	 *
	 * @param responseEvent the event object holding the 2xx response Message
	 * @return Request object that is the ACK.
	 * @throws RequestGeneratorException
	 */

	public Request create2xxAck(ResponseEvent responseEvent) throws RequestGeneratorException
	{
		Dialog dialog = responseEvent.getDialog();

		CSeqHeader cseqHeader =
			(CSeqHeader) responseEvent.getResponse().getHeader(CSeqHeader.NAME);
		// The ACK reuses the INVITE's sequence number and does not touch the shared counter.
		long sequenceNumber = cseqHeader.getSeqNumber();
		Request ack = null;
		
		try {
			ack = dialog.createAck(sequenceNumber);
			
			ToHeader toHeader = (ToHeader) ack.getHeader(ToHeader.NAME);
			// The To tag is set from the dialog's remote tag.
			toHeader.setTag(dialog.getRemoteTag());
		}
		catch (InvalidArgumentException e) {
			throw new RequestGeneratorException(
					"CSeqHeader sequence number from original request is invalid (<=0)",
					e);
		}
		catch (SipException e) {
			throw new RequestGeneratorException(
					"CSeqHeader does not relate to an INVITE request, OR\n " +
					"the initial Method responsible for this Dialog was not an INVITE",
					e);
		}
		catch (ParseException e) {
			throw new RequestGeneratorException(
					"Exception setting tag on ToHeader when creating ACK Request",
					e);
		}

		return ack;
	}

	/**
	 * Sends the ACK Request through the given Dialog.
	 *
	 * @param ack Request object that is the ACK
	 * @param dialog Dialog object that sends this ACK Request.
	 * @throws RequestGeneratorException if the ACK could not be sent.
	 */
	public void send2xxAck(Request ack, Dialog dialog)
	throws RequestGeneratorException
	{
		try {
			dialog.sendAck(ack);
		}
		catch (SipException e) {
			throw new RequestGeneratorException(
					"SIPException caught trying to send ACK request", e);
		}
	}

	protected void setHeaderTags(Request request, Dialog dialog) throws Exception {
		FromHeader fromHeader = (FromHeader) request.getHeader(FromHeader.NAME);

		// The tags are set from the dialog, and setHeader writes each header back.
		fromHeader.setTag(dialog.getLocalTag());
		request.setHeader(fromHeader);

		ToHeader toHeader = (ToHeader) request.getHeader(ToHeader.NAME);
		toHeader.setTag(dialog.getRemoteTag());
		request.setHeader(toHeader);
	}

	public static List<RecordRouteHeader> getRecordRouteHeaderList(Request request)
	{
		// Headers are returned in the order the request yields them; an empty list means none are
		// present.
		Iterator iterator = request.getHeaders("Record-Route");
		List<RecordRouteHeader> rheaderList = new ArrayList<RecordRouteHeader>();

		while (iterator.hasNext())
			rheaderList.add((RecordRouteHeader) iterator.next());

		return rheaderList;
	}

	public static List<RouteHeader> getRouteHeaderList(Request request)
	{
		Iterator iterator = request.getHeaders("Route");
		List<RouteHeader> rHeaderList = new ArrayList<RouteHeader>();

		while (iterator.hasNext())
			rHeaderList.add((RouteHeader) iterator.next());

		return rHeaderList;
	}

	public static void setRouteHeaderList(Request request, List<RouteHeader> rHeaderList)
	{
		// Headers are added in list order with addHeader, after any Route headers already present.
		Iterator<RouteHeader> iterator = rHeaderList.iterator();

		while (iterator.hasNext())
		{
			RouteHeader rHeader = iterator.next();
			request.addHeader(rHeader);
		}
	}

	public SipProvider getSipProvider()
	{
		return sipProvider;
	}

	/**
	 * @return the userSipURI
	 */
	public SipURI getUserSipURI() {
		return userSipURI;
	}

	/**
	 * @return the userURI
	 */
	public String getUserURI() {
		return userURI;
	}

	/* inner class declarations */
	public class RequestGeneratorException extends Exception {
		public RequestGeneratorException(String msg, Exception e)
		{
			super(msg, e);
		}
	}

	public boolean isAllowToHeaderPort() {
		return allowToHeaderPort;
	}

	/**
	 * Only To headers built by createRequest after this call are affected.
	 */
	public void allowToHeaderPort(boolean usePort) {
		allowToHeaderPort = usePort;
	}
}
