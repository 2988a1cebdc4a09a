/*
 * Drives RequestGenerator and ResponseGenerator against each other on two loopback stacks: the
 * generator sends through peer a's provider to peer b's port, and responses built by the
 * ResponseGenerator go back through b's server transactions. Each Peer queues the requests and
 * responses it receives so a test reads them in order with a bounded wait. The helpers chain the
 * steps: send puts a request on the wire and returns what b received, serverTransaction gets or
 * makes b's transaction, reply sends a response and waits for a to see its code, and answer runs
 * all three through a Maker. Some tests only build messages and inspect headers without sending.
 */
package com.dratavik.sip.utilities.message;

import static org.junit.Assert.*;

import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import javax.sip.*;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.*;
import javax.sip.message.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** RequestGenerator on stack a talks to ResponseGenerator on stack b, both on loopback. */
public class GeneratorsTest {

	/** A stack on 127.0.0.1 and a free UDP port that queues every event it gets. */
	static class Peer implements SipListener {
		SipStack stack;
		SipProvider provider;
		int port;
		LinkedBlockingQueue<EventObject> events = new LinkedBlockingQueue<EventObject>();

		Peer(String name) throws Exception {
			// Binding port 0 lets the system pick a free UDP port, and the socket is closed before
			// the stack listens on that port.
			try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
				port = s.getLocalPort();
			}
			Properties p = new Properties();
			// Putting the port in the name keeps the two peers' stack names, and those of
			// successive tests, apart.
			p.setProperty("javax.sip.STACK_NAME", name + port);
			// Lets the NIST stack hand the listener a NOTIFY that matches no subscription instead
			// of dropping it.
			p.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
			stack = factory.createSipStack(p);
			provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
			provider.addSipListener(this);
		}

		<T> T next(Class<T> type) throws InterruptedException {
			// Waits at most five seconds; a null result fails the assertion with the expected
			// event type as its message.
			EventObject e = events.poll(5, TimeUnit.SECONDS);
			assertNotNull(type.getSimpleName(), e);
			// Throws ClassCastException when an event of another type is next in the queue.
			return type.cast(e);
		}

		public void processRequest(RequestEvent e) { events.add(e); }
		public void processResponse(ResponseEvent e) { events.add(e); }
		/**
		 * Timeouts, I/O errors and terminations are dropped, so the queue holds only requests and
		 * responses.
		 */
		public void processTimeout(TimeoutEvent e) { }
		public void processIOException(IOExceptionEvent e) { }
		public void processTransactionTerminated(TransactionTerminatedEvent e) { }
		public void processDialogTerminated(DialogTerminatedEvent e) { }
	}

	/**
	 * Lets answer take the response-building step as a lambda, given the request b received and
	 * b's dialog.
	 */
	interface Maker { Response make(Request request, Dialog dialog) throws Exception; }

	static SipFactory factory = SipFactory.getInstance();
	MessageFactory mf;
	HeaderFactory hf;
	AddressFactory af;
	Peer a, b;
	RequestGenerator gen;
	ResponseGenerator res;
	SipURI alice;
	String bob;

	@Before
	public void setUp() throws Exception {
		mf = factory.createMessageFactory();
		hf = factory.createHeaderFactory();
		af = factory.createAddressFactory();
		a = new Peer("a");
		b = new Peer("b");
		// The last port is b's, so requests built without an explicit target, such as REGISTER, go
		// to b.
		gen = new RequestGenerator(mf, hf, af, a.provider, "alice", "alice@127.0.0.1",
				"127.0.0.1", "udp", "127.0.0.1", a.port, b.port);
		res = new ResponseGenerator(mf, hf, af, "bob", null, "127.0.0.1", b.port);
		alice = gen.getUserSipURI();
		// Plain user@host:port text, while the other party is a SipURI; the generator methods used
		// here take both forms.
		bob = "bob@127.0.0.1:" + b.port;
	}

	@After
	public void tearDown() {
		// Both stacks stop so their listening points are released before the next test builds new
		// peers.
		a.stack.stop();
		b.stack.stop();
	}

	RequestEvent send(Request request) throws Exception {
		gen.sendRequest(request, null, null, true, false);
		return b.next(RequestEvent.class);
	}

	ServerTransaction serverTransaction(RequestEvent e) throws Exception {
		ServerTransaction st = e.getServerTransaction();
		// Reuses the transaction the stack made for the request, and only makes a new one when
		// there is none.
		return st != null ? st : b.provider.getNewServerTransaction(e.getRequest());
	}

	/** Waits until a gets a response with the code of the one b sends. */
	ResponseEvent reply(ServerTransaction st, Response response) throws Exception {
		res.sendResponse(response, st);
		ResponseEvent e;
		// Skips earlier responses; for example after a 100 sent directly, reply with a 180
		// discards the 100 and returns on the 180.
		do
			e = a.next(ResponseEvent.class);
		while (e.getResponse().getStatusCode() != response.getStatusCode());
		return e;
	}

	void answer(Request request, Maker maker) throws Exception {
		RequestEvent e = send(request);
		ServerTransaction st = serverTransaction(e);
		reply(st, maker.make(e.getRequest(), st.getDialog()));
	}

	static long cseq(Request r) {
		return ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber();
	}

	static String tag(Response r) {
		return ((ToHeader) r.getHeader(ToHeader.NAME)).getTag();
	}

	@Test
	public void registerMessageAndSubscribeAreSent() throws Exception {
		// Each of the five requests runs a full request and response exchange in turn on the same
		// generator.
		for (Request r : new Request[] { gen.createRegisterRequest(alice, 600, null), gen.createUnregisterRequest(alice),
				gen.createMessageRequest(alice, bob, "hi", null),
				gen.createSubscribeRequest(alice, bob, 300), gen.createUnsubscribeRequest(alice, bob) })
			answer(r, (q, d) -> {
				// b must receive the body exactly as a built it, including a null body for
				// requests without one.
				assertArrayEquals(r.getRawContent(), q.getRawContent());
				Response ok = res.generateResponse(Response.OK, q, false, true, null);
				// Echoes the request's Expires, and a request without one gets Expires 0.
				ok.setExpires(q.getExpires() != null ? q.getExpires() : hf.createExpiresHeader(0));
				return ok;
			});
	}

	@Test
	public void inviteIsAcknowledgedAndEndedWithBye() throws Exception {
		Request invite = gen.createInviteRequest(alice, bob, "v=0\r\n", null);
		RequestEvent e = send(invite);
		ServerTransaction st = serverTransaction(e);
		Response trying = res.generateTryingResponse(e.getRequest());
		res.sendResponse(trying, st);
		// Passing the 100 makes the 180 reuse its To tag, so both provisional responses carry the
		// same tag.
		reply(st, res.generateRingingResponse(e.getRequest(), trying));
		ResponseEvent ok = reply(st, res.generateInviteOkResponse(e.getRequest(), st.getDialog(), "v=0\r\n"));
		assertEquals("v=0\r\n", new String(ok.getResponse().getRawContent()));

		Request ack = gen.create2xxAck(ok);
		// An ACK for a 2xx takes the CSeq number of the INVITE it acknowledges.
		assertEquals(cseq(invite), cseq(ack));
		gen.send2xxAck(ack, ok.getDialog());
		assertEquals(Request.ACK, b.next(RequestEvent.class).getRequest().getMethod());

		Request bye = gen.createByeRequest(ok.getDialog(), "alice@127.0.0.1", bob, null);
		// The BYE is the next request in the dialog, so its CSeq is one above the INVITE's.
		assertEquals(cseq(invite) + 1, cseq(bye));
		ListIterator<?> via = bye.getHeaders(ViaHeader.NAME);
		via.next();
		// Exactly one Via: the request carries only this endpoint's own hop.
		assertFalse(via.hasNext());
		gen.sendRequest(bye, ok.getDialog(), null, true, false);
		e = b.next(RequestEvent.class);
		reply(serverTransaction(e), res.generateByeOkResponse(e.getRequest()));
	}

	@Test
	public void inviteWithoutSdpIsCancelled() throws Exception {
		Request invite = gen.createInviteRequest(alice, bob, null, null);
		assertNull(invite.getContent());
		// The client transaction is kept because the CANCEL is built from it.
		ClientTransaction ct = gen.sendRequest(invite, null, null, true, false);
		RequestEvent e = b.next(RequestEvent.class);
		ServerTransaction st = serverTransaction(e);
		reply(st, res.generateTryingResponse(e.getRequest()));

		RequestEvent cancel = send(gen.createCancelRequest(ct));
		reply(serverTransaction(cancel), res.generateCancelOkResponse(cancel.getRequest(), st.getDialog()));
		reply(st, res.generateRequestTerminatedResponse(e.getRequest()));
	}

	@Test
	public void eachOtherResponseKindHasItsCode() throws Exception {
		// The INVITE is sent only so b has a request and a dialog to build responses from; none of
		// these responses is sent.
		RequestEvent e = send(gen.createInviteRequest(alice, bob, null, null));
		Request invite = e.getRequest(), message = gen.createMessageRequest(alice, bob, "hi", null);
		SipURI uri = af.createSipURI("bob", "127.0.0.1:" + b.port);
		Request notify = gen.createRequest(Request.NOTIFY, uri, alice, uri, false);
		assertEquals(Response.RINGING, res.generateRingingResponse(invite).getStatusCode());
		assertEquals(Response.BUSY_HERE, res.generateBusyResponse(invite).getStatusCode());
		assertEquals(Response.TEMPORARILY_UNAVAILABLE, res.generateInviteTemporarilyUnavailable(invite).getStatusCode());
		Dialog dialog = serverTransaction(e).getDialog();
		assertEquals(Response.DECLINE, res.generateDeclineInviteResponse(invite, dialog).getStatusCode());
		assertEquals(Response.OK, res.generateInviteOkResponse(invite, dialog, null).getStatusCode());
		assertEquals(Response.OK, res.generateMessageOkResponse(message).getStatusCode());
		assertEquals(Response.NOT_ACCEPTABLE, res.generateMessageNotAcceptableResponse(message).getStatusCode());
		assertEquals(Response.OK, res.generateNotifyOkResponse(notify).getStatusCode());
	}

	@Test
	public void challengesAreAnsweredAndOtherwiseTheRequestIsLeft() throws Exception {
		Request register = gen.createRegisterRequest(alice, 600, null);
		// The text of the untouched request is kept so the failed attempts can be shown to change
		// nothing.
		String uri = "sip:127.0.0.1:" + b.port, before = register.toString();
		DigestClientAuthenticationMethod digest = new DigestClientAuthenticationMethod();
		// Computes the expected digest independently with the challenge's values; the null cnonce
		// plays no part in the qop-less form.
		digest.initialize("biloxi", "alice", uri, "n1", "secret", "REGISTER", null, "MD5");
		for (int code : new int[] { Response.UNAUTHORIZED, Response.PROXY_AUTHENTICATION_REQUIRED }) {
			Response challenge = mf.createResponse(code, register);
			// A challenge with no authenticate header at all must leave the request as it was.
			gen.createRequestWithAuthentication("alice", "secret", "127.0.0.1", challenge, register);
			WWWAuthenticateHeader w = code == Response.UNAUTHORIZED ? hf.createWWWAuthenticateHeader("Digest")
					: hf.createProxyAuthenticateHeader("Digest");
			w.setNonce("n1");
			challenge.addHeader(w);
			gen.createRequestWithAuthentication("alice", "secret", "127.0.0.1", challenge, register);
			assertEquals(before, register.toString());

			w.setRealm("biloxi");
			w.setOpaque("o1");
			gen.createRequestWithAuthentication("alice", "secret", "127.0.0.1", challenge, register);
			// A 401 challenge must produce an Authorization header and a 407 a Proxy-Authorization
			// header.
			AuthorizationHeader h = (AuthorizationHeader) register.getHeader(code == Response.UNAUTHORIZED
					? AuthorizationHeader.NAME : ProxyAuthorizationHeader.NAME);
			// The digest URI is the registrar's address, the same value the expected digest was
			// computed with.
			assertEquals(uri, h.getURI().toString());
			assertEquals(digest.generateResponse(), h.getResponse());
			// The opaque value from the challenge is copied back unchanged.
			assertEquals("o1", h.getOpaque());
			// Removed so the request matches its saved text again in the next iteration.
			register.removeHeader(h.getName());
		}
	}

	@Test
	public void cseqRisesPerRequestAndExpiresFollowsTheCall() throws Exception {
		Request register = gen.createRegisterRequest(alice, 600, null);
		// Numbers rise by one per request built: register 2, unregister 3, subscribe 4,
		// unsubscribe 5.
		assertEquals(2, cseq(register));
		assertEquals(600, register.getExpires().getExpires());
		// The Contact carries the same expiry as the Expires header.
		assertEquals(600, ((ContactHeader) register.getHeader(ContactHeader.NAME)).getExpires());
		Request unregister = gen.createUnregisterRequest(alice);
		assertEquals(3, cseq(unregister));
		assertEquals(0, unregister.getExpires().getExpires());
		// Unregister is addressed to b's host and port without a user part.
		assertEquals("sip:127.0.0.1:" + b.port, unregister.getRequestURI().toString());
		assertEquals(300, gen.createSubscribeRequest(alice, bob, 300).getExpires().getExpires());
		assertEquals(0, gen.createUnsubscribeRequest(alice, bob).getExpires().getExpires());
		// getNextCSeq itself uses up a number: it returns 6, so the MESSAGE built next gets 7.
		assertEquals(6, gen.getNextCSeq());
		assertEquals(7, cseq(gen.createMessageRequest(alice, bob, "x", null)));
	}

	@Test
	public void toTagContactAndRecordRouteFollowTheRules() throws Exception {
		Request invite = gen.createInviteRequest(alice, bob, null, null);
		// A Record-Route on the request checks that responses copy it back.
		invite.addHeader(hf.createRecordRouteHeader(af.createAddress("<sip:proxy.example;lr>")));
		Response trying = res.generateTryingResponse(invite);
		// A response with no To tag on the request gets a new tag.
		assertNotNull(tag(trying));
		assertEquals(tag(trying), tag(res.generateRingingResponse(invite, trying)));
		// A tag given by the caller overrides both the request's tag and a generated one.
		assertEquals("given", tag(res.generateResponse(Response.OK, invite, false, false, "given")));
		assertEquals("sip:bob@127.0.0.1:" + b.port,
				((ContactHeader) trying.getHeader(ContactHeader.NAME)).getAddress().getURI().toString());
		ListIterator<?> rr = trying.getHeaders(RecordRouteHeader.NAME);
		assertEquals("sip:proxy.example;lr", ((RecordRouteHeader) rr.next()).getAddress().getURI().toString());
		// Exactly one Record-Route, the one copied from the request.
		assertFalse(rr.hasNext());

		((ToHeader) invite.getHeader(ToHeader.NAME)).setTag("known");
		assertEquals("known", tag(res.generateByeOkResponse(invite)));
		assertEquals("known", tag(res.generateRingingResponse(invite)));
		assertNotEquals("known", tag(res.generateBusyResponse(invite)));
	}
}
