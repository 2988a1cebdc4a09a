/*
 * Tests SipRegistrarConnection with a mocked provider, threading service and SIP messages.
 * beforeEach puts the mocked threading and configuration services in the activator's ServiceMap.
 * It stubs the account lookups the constructor needs and builds a connection for a tcp registrar
 * on port 5060. One test checks that building connections starts no lasting threads. The other
 * drives processOK and reRegister and checks the order of re-registration scheduling and
 * cancellation.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.javax.sip.message.SIPResponse;

import java.net.InetAddress;

import javax.sip.ClientTransaction;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.message.Request;

import mockit.Expectations;
import mockit.Mocked;
import mockit.VerificationsInOrder;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.threading.CancellableRunnable;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ServiceMap;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public class TestSipRegistrarConnection
{
	private ServiceMap serviceMap;

	/**
	 * Replaced by each test that builds fresh connections, so it always holds the latest one.
	 */
	SipRegistrarConnection sipRegistrarConnection;

	@Mocked(stubOutClassInitialization = true)
	ProtocolProviderServiceSipImpl protocolProviderServiceSipImpl;
	@Mocked
	private ThreadingServiceImpl threadingService;
	@Mocked
	private ConfigurationServiceImpl configurationService;
	@Mocked(stubOutClassInitialization = true)
	AccountID accountID;
	@Mocked
	ClientTransaction clientTransaction;
	@Mocked
	Request request;
	@Mocked
	SIPResponse response;
	@Mocked
	ContactHeader contactHeader;
	@Mocked
	FromHeader fromHeader;
	@Mocked
	ExpiresHeader expiresHeader;
	@Mocked
	InetAddress inetAddress;

	@Before
	public void beforeEach() throws Exception
	{
		initDependencies();

		new Expectations()
		{
			{
				protocolProviderServiceSipImpl.getAccountID();
				// getAccountID and the USER_ID lookup have no minTimes, so each must be called at
				// least once, by the constructor below, or the test fails.
				result = accountID;

				accountID.getAccountPropertyString("USER_ID");
				result = "userID";

				accountID.getDisplayName();
				result = "sip account";
				minTimes = 0;

			}
		};
		
		sipRegistrarConnection = new SipRegistrarConnection("registrarName", 5060, "tcp", protocolProviderServiceSipImpl);
	}

	private void initDependencies()
	{
		serviceMap = new ServiceMap();
		serviceMap.put(threadingService);
		serviceMap.put(configurationService);

		new SipActivatorExpectations(serviceMap);
	}

	@Test
	public void testNoLeakingThreads()
	{
		// Counts live threads before the loop; five new connections must leave the count
		// unchanged.
		int numThreads = Thread.getAllStackTraces().size();
		
		for (int i = 0; i < 5; i += 1)
		{
			sipRegistrarConnection = new SipRegistrarConnection("registrarName", 5060, "tcp", protocolProviderServiceSipImpl);
			// Asks for garbage collection so dropped connections can be reclaimed before the
			// threads are counted again.
			System.gc();
		}
		
		Assert.assertEquals(numThreads, Thread.getAllStackTraces().size());
	}
	
	@Test
	public void testSchedulingReRegistrationTasks(@Mocked final CancellableRunnable mockTask)
	{
		new Expectations()
		{
			{
				clientTransaction.getRequest();
				result = request;

				request.getHeader(ContactHeader.NAME);
				result = contactHeader;

				contactHeader.getExpires();
				// The request's Contact asks for 50 seconds and the response's Expires grants 40;
				// the shorter 40 should set the schedule.
				result = 50;

				response.getExpires();
				result = expiresHeader;

				expiresHeader.getExpires();
				result = 40;

				request.getHeader(FromHeader.NAME);
				result = fromHeader;

				// A remote address is supplied so processOK has a value to read when it handles
				// the response.
				response.getRemoteAddress();
				result = inetAddress;
			}
		};
		
		// The state is REGISTERING before the 200 OK is processed and REGISTERED before reRegister
		// is called.
		sipRegistrarConnection.setRegistrationState(RegistrationState.REGISTERING, -1, null);
		sipRegistrarConnection.processOK(clientTransaction, response);

		sipRegistrarConnection.setRegistrationState(RegistrationState.REGISTERED, -1, null);
		sipRegistrarConnection.reRegister(30);

		// Order is enforced: in both cases the task is scheduled 5 seconds early (40 to 35 s, 30
		// to 25 s), and the earlier task is cancelled between the two.
		new VerificationsInOrder()
		{
			{
				//Verifies processOK schedules a re-registration task ahead of the 40 second response Expire,
				//which is shorter than the 50 second request Expire.
				threadingService.schedule("SIP re-registration", (CancellableRunnable) any, 35 * 1000);
				//Verifies it cancels the last scheduled task before scheduling a new one.
				mockTask.cancel();
				//Verifies reRegister schedules a task ahead of the 30 seconds it was given.
				threadingService.schedule("SIP re-registration", (CancellableRunnable) any, 25 * 1000);
			}
		};
	}

}
