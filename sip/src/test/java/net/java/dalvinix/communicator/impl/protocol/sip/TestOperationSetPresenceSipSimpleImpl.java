/*
 * Unit tests for the SIP presence operation set. Each test builds an
 * OperationSetPresenceSipSimpleImpl on a mocked provider, stubs the SIP events, headers or
 * contact-list objects it will meet, and then checks a return value or a mock interaction. The
 * setup sets a hasher salt and puts mocked configuration and resource services in a ServiceMap for
 * the activator expectations. It then builds a real SipStatusEnum from queued localized strings
 * and stubs the provider getters that the code under test may call. Tests vary the constructor's
 * boolean flags and the events they feed in.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.net.URI;
import java.net.URISyntaxException;

import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.header.CSeqHeader;
import javax.sip.header.EventHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.unittest.ProtocolProviderActivatorExpectations;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.event.ProviderPresenceStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.ProviderPresenceStatusListener;
import net.java.dalvinix.communicator.service.protocol.globalstatus.GlobalStatusEnum;
import net.java.dalvinix.communicator.util.Hasher;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ServiceMap;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Unit test for the OperationSetPresenceSipSimpleImpl class of the Sip
 * protocol provider
 * 
 */
@RunWith(JMockit.class)
public final class TestOperationSetPresenceSipSimpleImpl
{
	/**
	 * stubOutClassInitialization keeps the provider's static initializer from running, so mocking
	 * it pulls in none of its static dependencies.
	 */
	@Mocked(stubOutClassInitialization = true)
	ProtocolProviderServiceSipImpl provider;
	@Mocked
	ConfigurationServiceImpl configurationService;
	@Mocked
	ResourceManagementServiceImpl resourceManagementService;
	@Mocked
	ServerStoredContactListSipImpl serverStoredContactList;
	@Mocked
	ContactSipImpl contactSip;
	@Mocked
	SipRegistrarConnection sipRegistrarConnection;
	@Mocked(stubOutClassInitialization = true)
	AccountID accountID;
	
	/**
	 * Real status set built in init; tests use it to name expected statuses such as OFFLINE and
	 * ON_THE_PHONE.
	 */
	private SipStatusEnum sipStatusEnum;
	
	private OperationSetPresenceSipSimpleImpl mOpSetpssi;
	private ServiceMap serviceMap;

	@Before
	public void init() throws OperationFailedException
	{
		Hasher.setSalt("1234567890");
		initDependencies();
		// Both activator expectation objects receive serviceMap, so initDependencies must have
		// filled it first.
		new SipActivatorExpectations(serviceMap);
		new ProtocolProviderActivatorExpectations(serviceMap);
		// Successive results are returned for successive getI18NString calls: the first call gets
		// "No Name", the second "Initiating call", and the sixth and any later calls get
		// "Offline". minTimes = 0 keeps the test from failing if fewer calls happen.
		new Expectations()
		{
			{
				resourceManagementService.getI18NString(anyString);
				result = "No Name";
				result = "Initiating call";
				result = "Connecting";
				result = "Connecting";
				result = "Connecting";
				result = "Offline";
				minTimes = 0;
			}
		};

		// Built after the string expectations are recorded, so any lookups it makes get the queued
		// strings.
		sipStatusEnum = new SipStatusEnum("iconpath");

		// Every stub here has minTimes = 0, so a test whose path never touches a getter still
		// passes.
		new Expectations()
		{
			{
				// Both createContact overloads return the same mocked contact, so either call path
				// gets a usable contact.
				serverStoredContactList.createContact((ContactGroupSipImpl) any, (String) any, (String) any,
						anyBoolean, (String) any, anyBoolean);
				result = contactSip;
				minTimes = 0;
				
				serverStoredContactList.createContact((ContactGroupSipImpl) any, (String) any, anyBoolean,
						(String) any, anyBoolean);
				result = contactSip;
				minTimes = 0;

				provider.getRegistrarConnection();
				result = sipRegistrarConnection;
				minTimes = 0;

				provider.getSipStatusEnum();
				result = sipStatusEnum;
				minTimes = 0;

				// The provider always reports itself registered, so publish and subscribe paths
				// are not turned away as offline.
				provider.isRegistered();
				result = true;
				minTimes = 0;
				
				provider.getAccountID();
				result = accountID;
				minTimes = 0;
			}
		};
	}

	private void initDependencies()
	{
		serviceMap = new ServiceMap();
		serviceMap.put(resourceManagementService);
		serviceMap.put(configurationService);
	}
	
	@Test
	public void testpublishPresenceStatusRegistrarless(@Mocked final PresenceStatus presenceStatus, @Mocked final SipRegistrarlessConnection sipRegistrarConnection) throws OperationFailedException
	{
		// Replaces the setup's registrar connection with a registrarless one for this test only.
		new Expectations(){
			{
				provider.getRegistrarConnection();
				result = sipRegistrarConnection;
			}
		};
		
		// Presence is built with both flags true; after publishing, the status message must be
		// stored even on the registrarless path.
		mOpSetpssi = new OperationSetPresenceSipSimpleImpl(provider, true, true, 0, 3);
		mOpSetpssi.publishPresenceStatus(presenceStatus,"for test purposes");
		
		Assert.assertEquals("for test purposes",mOpSetpssi.getCurrentStatusMessage());
		
		new Verifications() {{
			// times = 0 asserts that the status was never compared with a GlobalStatusEnum value
			// on this path.
			presenceStatus.equals((GlobalStatusEnum)any);
				times=0;
		}};
		
	}
	
	@Test
	public void testpublishPresenceStatusWithoutUseDistantPA(@Mocked final PresenceStatus presenceStatus, @Mocked final SipRegistrarConnection srcon, @Mocked final ProviderPresenceStatusListener listener) throws OperationFailedException
	{
		mOpSetpssi = new OperationSetPresenceSipSimpleImpl(provider, true, true, 0, 3);
		// The listener is added before publishing so it can receive the change event.
		mOpSetpssi.addProviderPresenceStatusListener(listener);
		
		new Expectations(){
			{
				provider.getRegistrarConnection();
				result = srcon;
				
				// Making the mocked status equal OFFLINE lets publishPresenceStatus treat it as
				// the offline status.
				presenceStatus.equals(sipStatusEnum.getStatus(SipStatusEnum.OFFLINE));
				result = true;
			}
		};
		
		mOpSetpssi.publishPresenceStatus(presenceStatus,"for test purposes");
		new Verifications()
		{{
			// Passes only if providerStatusChanged was called at least once with a non-null event.
			listener.providerStatusChanged((ProviderPresenceStatusChangeEvent) withNotNull());
		}};
		
	}
	
	@Test
	public void testProcessResponseDisabledPresence(@Mocked ResponseEvent responseEvent)
	{
		// With both flags false, processResponse must return false even for a mock event with no
		// stubbed content.
		mOpSetpssi = new OperationSetPresenceSipSimpleImpl(provider, false, false, 0, 3);
		
		Assert.assertFalse(mOpSetpssi.processResponse(responseEvent));
	}
	
	@Test
	public void testProcessResponseNoHeader(@Mocked ResponseEvent responseEvent, @Mocked Response response)
	{
		mOpSetpssi = new OperationSetPresenceSipSimpleImpl(provider, true, false, 0, 3);
		
		new Expectations()
		{{
			// No client transaction and no CSeq header: the response cannot be matched to a
			// method, so false is expected.
			responseEvent.getClientTransaction();
			result = null;
			
			responseEvent.getResponse();
			result = response;
			
			response.getHeader(CSeqHeader.NAME);
			result = null;
		}};
		
		Assert.assertFalse(mOpSetpssi.processResponse(responseEvent));
	}
	
	@Test
	public void testProcessRequestNoHeader(@Mocked RequestEvent requestEvent, @Mocked Request request)
	{
		mOpSetpssi = new OperationSetPresenceSipSimpleImpl(provider, true, false, 0, 3);
		
		new Expectations()
		{{
			requestEvent.getRequest(); result = request;
			
			// Every header lookup returns null, so the request has no Event header and is not
			// handled.
			request.getHeader(anyString); result = null;
		}};
		
		Assert.assertFalse(mOpSetpssi.processRequest(requestEvent));
	}
	
	@Test
	public void testProcessRequestEventTypeNotPresence(@Mocked RequestEvent requestEvent, @Mocked Request request, 
														@Mocked EventHeader eventHeader)
	{
		mOpSetpssi = new OperationSetPresenceSipSimpleImpl(provider, true, false, 0, 3);
		
		new Expectations()
		{{
			requestEvent.getRequest(); result = request;
			
			// Any header lookup returns this Event header; its type is not "presence", so the
			// request is left for other handlers.
			request.getHeader(anyString); result = eventHeader; 
			eventHeader.getEventType(); result = "unrelatedevent";
		}};
		
		Assert.assertFalse(mOpSetpssi.processRequest(requestEvent));
	}
	
	@Test
	public void testProcessRequestOk(@Mocked EventPackageSupport mEventPackageSupport, @Mocked RequestEvent requestEvent, @Mocked Request request,
	                                 @Mocked EventHeader eventHeader)
	{
		mOpSetpssi = new OperationSetPresenceSipSimpleImpl(provider, true, false, 0, 3);
		
		new Expectations()
		{{
			requestEvent.getRequest(); result = request;
			
			request.getHeader(anyString); result = eventHeader;
			eventHeader.getEventType(); result = "presence";
			
			// A presence PUBLISH goes to EventPackageSupport.sendNotImplementedResponse, mocked
			// statically here to return true, and processRequest is expected to return that true.
			request.getMethod(); result = "PUBLISH";
			
			EventPackageSupport.sendNotImplementedResponse(provider, requestEvent);
			result = true;
		}};
		
		Assert.assertTrue(mOpSetpssi.processRequest(requestEvent));
	}
	
	@Test
	public void testProcessResponseInvalidMethod(@Mocked ResponseEvent responseEvent, 
	                                             @Mocked CSeqHeader csh, @Mocked Response response)
	{
		mOpSetpssi = new OperationSetPresenceSipSimpleImpl(provider, true, false, 0, 3);
		
		new Expectations()
		{{
			responseEvent.getClientTransaction(); result = null;
			
			responseEvent.getResponse(); result = response;
			
			response.getHeader(anyString); result = csh;
			// A CSeq method the operation set does not handle makes processResponse return false.
			csh.getMethod(); result = "invalidmethod";
		}};

		Assert.assertFalse(mOpSetpssi.processResponse(responseEvent));
	}
	
	@Test
	public void testisEqualsWithEqualURIS() throws URISyntaxException
	{
	    URI uri1 = new URI ("https://www.company.example");
	    
	    // isEquals treats two nulls as equal and a null against a URI as unequal, in either order.
	    Assert.assertTrue(OperationSetPresenceSipSimpleImpl.isEquals(null, null));
	    Assert.assertFalse(OperationSetPresenceSipSimpleImpl.isEquals(uri1, null));
	    Assert.assertFalse(OperationSetPresenceSipSimpleImpl.isEquals(null, uri1));
	}
	
    @Test
    public void testSetPidfPresenceStatus(@Mocked ContactGroupSipImpl contactGroupSip,
                                          @Mocked ContactSipImpl contactSip,
                                          @Mocked PresenceStatus contactPresenceStatus)
    {
        String presenceDoc = "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\"\n" + 
                "    xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\"\n" + 
                "    xmlns:rp=\"urn:ietf:params:xml:ns:pidf:rpid\"\n" + 
                "    xmlns:caps=\"urn:ietf:params:xml:ns:pidf:caps\"\n" + 
                "    xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" + 
                "    <tuple id=\"sg89ae\">\n" + 
                "     <status>\n" + 
                "      <basic>open</basic>\n" + 
                "     </status>\n" + 
                "     <dm:deviceID>mac:8asd7d7d70</dm:deviceID>\n" + 
                "     <caps:servcaps>\n" + 
                "      <caps:extensions>\n" + 
                "       <caps:supported>\n" + 
                "        <caps:pref/>\n" + 
                "       </caps:supported>\n" + 
                "      </caps:extensions>\n" + 
                "      <caps:methods>\n" + 
                "       <caps:supported>\n" + 
                "        <caps:MESSAGE/>\n" + 
                "        <caps:OPTIONS/>\n" + 
                "       </caps:supported>\n" + 
                "      </caps:methods>\n" + 
                "     </caps:servcaps>\n" + 
                "     <contact>sip:someone@example.com</contact>\n" + 
                "    </tuple>\n" + 
                "    <dm:person id=\"p1\">\n" + 
                "     <rp:activities>\n" + 
                "      <rp:on-the-phone/>\n" + 
                "     </rp:activities>\n" + 
                "    </dm:person>\n" + 
                "    <dm:device id=\"pc122\">\n" + 
                "     <rp:user-input>idle</rp:user-input>\n" + 
                "     <dm:deviceID>mac:8asd7d7d70</dm:deviceID>\n" + 
                "    </dm:device>\n" + 
                "   </presence>";
        
        new Expectations()
        {{
            // Recorded as a chain: root group, then the contact with the tuple's contact URI, then
            // that contact's current status.
            serverStoredContactList.getRootGroup(); result = contactGroupSip;
            
            contactGroupSip.findContactByID("sip:someone@example.com"); result = contactSip;
            
            contactSip.getPresenceStatus(); result = contactPresenceStatus;
        }};
        
        // Created after the expectations so the contact lookups during parsing hit the stubs.
        mOpSetpssi = new OperationSetPresenceSipSimpleImpl(provider, true, false, 0, 3);
        
        mOpSetpssi.setPidfPresenceStatus(presenceDoc);
        
        new Verifications()
        {{
            // Check that the contact found by ID was given the on-the-phone status from the document.
            contactSip.setPresenceStatus(sipStatusEnum.getStatus(SipStatusEnum.ON_THE_PHONE));
        }};
    }

}
