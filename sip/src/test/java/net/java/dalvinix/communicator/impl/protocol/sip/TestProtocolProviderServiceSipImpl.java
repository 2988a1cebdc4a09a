/*
 * Tests that a real ProtocolProviderServiceSipImpl registers with its registrar only when the
 * phone service is enabled. beforeEach builds an account and a SIP address for user bob. It
 * records the registrar and proxy connections that initialize will create, then initializes the
 * provider. Each test then stubs the ConfigurationUtils flags, calls register, and verifies how
 * many times register was called on the mocked registrar connection.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.javax.sip.address.AddressImpl;
import gov.nist.javax.sip.address.SipUri;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Random;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;

import net.java.dalvinix.communicator.impl.protocol.sip.net.ProxyConnection;
import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.impl.unittest.UtilActivatorExpectations;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.dns.DnssecException;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.SecurityAuthority;
import net.java.dalvinix.communicator.util.ConfigurationUtils;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;

public class TestProtocolProviderServiceSipImpl
{
	@Mocked
	ResourceManagementServiceImpl resourceManagementService;
	@Mocked
	ScopedConfigurationService globalConfigService;
	@Mocked
	BundleContext bundleContext;
	@Mocked
	ClassOfServiceService classOfService;
	@Mocked
	SecurityAuthority security;
	@Mocked SipRegistrarConnection sipRegistrarConnection;
	@Mocked ProxyConnection proxyConnection;
	/**
	 * Static initialization is stubbed so the static configuration flags can be recorded without
	 * running ConfigurationUtils' own setup.
	 */
	@Mocked(stubOutClassInitialization=true)ConfigurationUtils configurationUtils;
	@Mocked SipStackSharing stackSharing;
	@Mocked
	ConfigurationService configService;

	private ProtocolProviderServiceSipImpl provider;

	private ServiceMap serviceMap;

	@Before
	public void beforeEach() throws ParseException, OperationFailedException, UnknownHostException, DnssecException
	{
		initServiceMap();
		new SipActivatorExpectations(serviceMap);
		new UtilActivatorExpectations(serviceMap);
		new ProtocolProviderActivatorExpectations(serviceMap);
		
		final String user = "bob";
		HashMap<String, String> properties = new HashMap<String, String>();
		final SipUri sipUri = new SipUri();
		final AddressImpl address = new AddressImpl();
		// nextInt(1000) gives 0 to 999, so the port falls between 8000 and 8999.
		final int port = 8000 + new Random().nextInt(1000);

		properties.put("USER_ID", user);
		sipUri.setHost("localhost");
		sipUri.setPort(port);
		sipUri.setUser(user);
		address.setDisplayName(sipUri.getUserAtHost());
		address.setURI(sipUri);

		SipAccountID accountID = new SipAccountID(user, properties, "server");
		// The registrar address here matches the one in the recorded SipRegistrarConnection
		// constructor below.
		accountID.putAccountProperty("SERVER_ADDRESS", "registrar@test.com");

		provider = new ProtocolProviderServiceSipImpl();

		new Expectations()
		{
			{
				// Records construction with port 5060 and UDP; the instance that gets created is
				// the mocked sipRegistrarConnection.
				new SipRegistrarConnection("registrar@test.com", 5060, "UDP", provider);
				result = sipRegistrarConnection;
				minTimes = 0;

				ProxyConnection.create(provider);
				result = proxyConnection;
				minTimes = 0;

				// A registrar-based, UDP proxy with a next address available lets initialize
				// finish its connection setup.
				sipRegistrarConnection.isRegistrarless();
				result = false;
				minTimes = 0;

				proxyConnection.getNextAddress();
				result = true;
				minTimes = 0;

				proxyConnection.getTransport();
				result = "UDP";
				minTimes = 0;
			}
		};

		// Must run after the expectations are recorded so the connections it creates are the
		// mocks.
		provider.initialize(address.toString(), accountID);
	}

	private void initServiceMap()
	{
		serviceMap = new ServiceMap();
		serviceMap.put(configService);
		serviceMap.put(resourceManagementService);
		serviceMap.put(bundleContext);
		serviceMap.put(classOfService);
	}
	
	@Test
	public void testPhoneServiceNoVoipRegister() throws OperationFailedException
	{
		// VoIP is off but the phone service is on; register is still expected to reach the
		// registrar connection.
		new Expectations()
		{
			{
				ConfigurationUtils.isVoIPEnabled();
				result = false;
				minTimes = 0;
				
				ConfigurationUtils.isPhoneServiceEnabled();
				result = true;
				minTimes = 0;
				
			}
		};
		
		provider.register(security);
		
		new Verifications()
		{{
			sipRegistrarConnection.register(); 
		}};
	}
	
	@Test
	public void testNoPhoneServiceNoRegister() throws OperationFailedException
	{
		new Expectations()
		{
			{
				ConfigurationUtils.isPhoneServiceEnabled();
				result = false;
				minTimes = 0;
				
			}
		};
		
		provider.register(security);
		
		new Verifications()
		{{
			// times = 0 asserts that register never reached the registrar with the phone service
			// off.
			sipRegistrarConnection.register(); times = 0;
		}};
	}
}
