package com.dratavik.sip.utilities.message.example;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sip.*;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.dratavik.sip.utilities.message.RequestGenerator;
import com.dratavik.sip.utilities.message.ResponseGenerator;

/**
 * Loopback SIP user agent built on RequestGenerator and ResponseGenerator.
 * <p>
 * {@code server PORT} answers MESSAGE, INVITE (180, then 200 a second later unless cancelled),
 * BYE and CANCEL. {@code client PORT REGISTRAR_PORT USER PASSWORD} registers with the registrar
 * on 127.0.0.1 (answering a digest challenge), sends it a MESSAGE, then calls it and ends the
 * call with ACK and BYE, printing each response.
 */
public class SipExample implements SipListener {
	private static final String HOST = "127.0.0.1";
	/**
	 * The same session description is offered in the client's INVITE and returned in the server's
	 * 200.
	 */
	private static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\n"
			+ "t=0 0\r\nm=audio 6000 RTP/AVP 0\r\n";

	/**
	 * Filled on the stack's event thread and drained by send on the main thread; the blocking
	 * queue hands each event across.
	 */
	private final BlockingQueue<ResponseEvent> responses = new LinkedBlockingQueue<ResponseEvent>();
	/**
	 * Concurrent because processRequest on the stack thread and answer on the timer thread both
	 * add and remove entries.
	 */
	private final Map<String, ServerTransaction> pendingInvites = new ConcurrentHashMap<String, ServerTransaction>();
	/**
	 * One thread runs every delayed answer in turn, one second after its ringing response.
	 */
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private SipProvider provider;
	private ResponseGenerator responseGenerator;

	public static void main(String[] args) throws Exception {
		// Server needs exactly two arguments and client exactly five; any other shape prints usage
		// and exits with status 2.
		boolean server = args.length == 2 && args[0].equals("server");
		if (!server && !(args.length == 5 && args[0].equals("client"))) {
			System.err.println("usage: server PORT | client PORT REGISTRAR_PORT USER PASSWORD");
			System.exit(2);
		}
		BasicConfigurator.configure();
		// Keeps the stack's log4j output to errors so the printed exchange stays readable.
		Logger.getRootLogger().setLevel(Level.ERROR);
		int port = Integer.parseInt(args[1]);
		SipFactory factory = SipFactory.getInstance();
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "SipExample");
		SipStack stack = factory.createSipStack(properties);
		SipExample example = new SipExample();
		// The listener is attached right after the provider is made, before any traffic can
		// arrive.
		example.provider = stack.createSipProvider(stack.createListeningPoint(HOST, port, "udp"));
		example.provider.addSipListener(example);
		MessageFactory mf = factory.createMessageFactory();
		HeaderFactory hf = factory.createHeaderFactory();
		AddressFactory af = factory.createAddressFactory();

		if (server) {
			// Setting responseGenerator is what switches processRequest from printing to
			// answering; main then returns and the stack's threads go on serving.
			example.responseGenerator = new ResponseGenerator(mf, hf, af, "example", null, HOST, port);
			System.out.println("Listening on " + HOST + ":" + port);
			return;
		}
		int registrarPort = Integer.parseInt(args[2]);
		String user = args[3];
		RequestGenerator gen = new RequestGenerator(mf, hf, af, example.provider, user, user + "@" + HOST,
				HOST, "udp", HOST, port, registrarPort);
		int status = 0;
		try {
			// MESSAGE and INVITE go to the same host and port as the registration, so one server
			// instance handles the whole run.
			example.runClient(gen, user, args[4], "service@" + HOST + ":" + registrarPort);
		} catch (Exception e) {
			e.printStackTrace();
			status = 1;
		}
		stack.stop();
		// This JAIN-SIP version leaves its event thread waiting after stop, so the JVM is ended here.
		System.exit(status);
	}

	private void runClient(RequestGenerator gen, String user, String password, String callee) throws Exception {
		SipURI me = gen.getUserSipURI();
		Request register = gen.createRegisterRequest(me, 3600, null);
		Response response = send(gen, register, null).getResponse();
		// Either challenge code is answered, and only once; a second challenge fails the check
		// below.
		if (response.getStatusCode() == Response.UNAUTHORIZED
				|| response.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED) {
			Request again = gen.createRegisterRequest(me, 3600, (CallIdHeader) register.getHeader(CallIdHeader.NAME));
			response = send(gen, gen.createRequestWithAuthentication(user, password, HOST, response, again), null)
					.getResponse();
		}
		// Integer division keeps the class: 200 gives 2 and passes, 403 gives 4 and throws.
		if (response.getStatusCode() / 100 != 2)
			throw new Exception("Registration failed");
		send(gen, gen.createMessageRequest(me, callee, "Hello from SipExample", null), null);

		ResponseEvent ok = send(gen, gen.createInviteRequest(me, callee, SDP, null), null);
		// A call refused with a final non-2xx ends the run quietly, with no ACK or BYE.
		if (ok.getResponse().getStatusCode() / 100 != 2)
			return;
		// The ACK for a 2xx goes out on the dialog and gets no response, so it does not pass
		// through send, which would wait for one.
		gen.send2xxAck(gen.create2xxAck(ok), ok.getDialog());
		System.out.println("ACK sent");
		// BYE goes within the answered call's dialog so it reaches the same endpoint with the
		// dialog's tags.
		send(gen, gen.createByeRequest(ok.getDialog(), gen.getUserURI(), callee, null), ok.getDialog());
	}

	/** Sends the request and prints every response to it up to the final one, which is returned. */
	private ResponseEvent send(RequestGenerator gen, Request request, Dialog dialog) throws Exception {
		System.out.println(request.getMethod() + " sent");
		gen.sendRequest(request, dialog, null, true, false);
		while (true) {
			// Each poll waits up to ten seconds afresh; for example 180 then 200 a second later
			// gives two polls, the first printed and looped over, the second returned.
			ResponseEvent e = responses.poll(10, TimeUnit.SECONDS);
			if (e == null)
				throw new Exception("No final response to " + request.getMethod());
			Response r = e.getResponse();
			System.out.println(request.getMethod() + " got " + r.getStatusCode() + " " + r.getReasonPhrase());
			// Provisional responses loop; any final code, success or error, ends the wait.
			if (r.getStatusCode() >= 200)
				return e;
		}
	}

	public void processResponse(ResponseEvent e) {
		// Every response from any transaction lands in this one queue, which is why send must have
		// only one request outstanding.
		responses.add(e);
	}

	public void processRequest(RequestEvent e) {
		Request request = e.getRequest();
		String method = request.getMethod();
		System.out.println(method + " received");
		// In client mode requests are only printed; ACK never gets a response in SIP, so it is
		// ignored in both modes.
		if (responseGenerator == null || method.equals(Request.ACK))
			return;
		String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
		try {
			ServerTransaction st = e.getServerTransaction();
			// A request that arrives without a server transaction gets one here, since responses
			// are sent through a transaction.
			if (st == null)
				st = provider.getNewServerTransaction(request);
			if (method.equals(Request.MESSAGE)) {
				System.out.println("Text: " + new String(request.getRawContent(), "UTF-8"));
				responseGenerator.sendResponse(responseGenerator.generateMessageOkResponse(request), st);
			} else if (method.equals(Request.INVITE)) {
				responseGenerator.sendResponse(responseGenerator.generateRingingResponse(request), st);
				// Stored after the 180 goes out and before the timer is set, so the timer task
				// finds it unless a CANCEL removes it first.
				pendingInvites.put(callId, st);
				timer.schedule(() -> answer(callId), 1, TimeUnit.SECONDS);
			} else if (method.equals(Request.BYE)) {
				responseGenerator.sendResponse(responseGenerator.generateByeOkResponse(request), st);
			} else if (method.equals(Request.CANCEL)) {
				// remove settles the race with answer: only the side that gets the transaction
				// back responds to the INVITE.
				ServerTransaction invite = pendingInvites.remove(callId);
				if (invite == null) {
					// A CANCEL for an INVITE already answered, or never seen, gets a
					// call-or-transaction-does-not-exist response.
					responseGenerator.sendResponse(responseGenerator.generateResponse(
							Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request, false, false, null), st);
					return;
				}
				// The CANCEL is answered on its own transaction first, then the INVITE is closed
				// on its stored transaction.
				responseGenerator.sendResponse(responseGenerator.generateCancelOkResponse(request, invite.getDialog()), st);
				responseGenerator.sendResponse(
						responseGenerator.generateRequestTerminatedResponse(invite.getRequest()), invite);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Sends the 200 for a ringing INVITE unless a CANCEL took it first. */
	private void answer(String callId) {
		// Null when a CANCEL already took the transaction, in which case nothing is sent.
		ServerTransaction st = pendingInvites.remove(callId);
		try {
			if (st != null)
				responseGenerator.sendResponse(
						responseGenerator.generateInviteOkResponse(st.getRequest(), st.getDialog(), SDP), st);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void processTimeout(TimeoutEvent e) {
		System.out.println("Timeout");
	}

	public void processIOException(IOExceptionEvent e) {
		System.out.println("I/O error with " + e.getHost() + ":" + e.getPort());
	}

	public void processTransactionTerminated(TransactionTerminatedEvent e) {
	}

	public void processDialogTerminated(DialogTerminatedEvent e) {
	}
}
