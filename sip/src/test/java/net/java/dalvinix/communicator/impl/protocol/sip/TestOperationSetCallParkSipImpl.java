/*
 * Tests how OperationSetCallParkSipImpl.refreshOrbits keeps call-park subscriptions in step with
 * the orbit configuration held in the user configuration scope. beforeEach fills a ServiceMap with
 * mocked configuration and resource services and records the static state-dumper registration
 * expected during construction. It then builds the operation set from mocked telephony and
 * presence operation sets. The single test runs two refreshes: the first configures orbits 1, 2
 * and 3, and the second configures 2, 3 and 4 with orbit 3 renamed. Verifications then show that a
 * removed or renamed orbit is unsubscribed, while an unchanged or new one is not.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.Arrays;

import mockit.Expectations;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsServiceRegistrar;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;

import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.unittest.ConfigurationServiceExpectations;
import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.BundleContext;

@RunWith(JMockit.class)
public class TestOperationSetCallParkSipImpl
{
    /**
     * Object under test
     */
    private OperationSetCallParkSipImpl mOperationSetCallParkSipImpl;

    /**
     * Mocks classes and interfaces
     */
    @Mocked
    OperationSetBasicTelephonySipImpl mMockOpSetBasicTelephonySipImpl;
    @Mocked
    OperationSetPresenceSipImpl mMockOpSetPersPresence;
    @Mocked
    DiagnosticsServiceRegistrar mMockDiagnosticsServiceRegistrar;
    @Mocked
    ContactGroupSipImpl mMockParentGroup;
    @Mocked
    ContactSipImpl mMockContactSipImpl1;
    @Mocked
    ContactSipImpl mMockContactSipImpl2;
    @Mocked
    ContactSipImpl mMockContactSipImpl3;
    @Mocked
    ContactSipImpl mMockContactSipImpl4;
    @Mocked
    ConfigurationServiceImpl configurationService;
    @Mocked
    ResourceManagementServiceImpl resourceManagementService;
    @Mocked
    ScopedConfigurationService global;
    @Mocked
    ScopedConfigurationService user;
    /**
     * Class initialization is stubbed out so the static initializer of the provider class does not
     * run.
     */
    @Mocked(stubOutClassInitialization = true)
    ProtocolProviderServiceSipImpl mProtocolProviderServiceSipImpl;

    private ServiceMap serviceMap; 

    @Before
    public void beforeEach()
    {
     // initialize dependencies
        initServiceMap();
        // call mocks expectations
        new SipActivatorExpectations(serviceMap);
        new ConfigurationServiceExpectations(configurationService, global,
                user);
        // Any state dumper registered with any bundle context matches. In a plain Expectations
        // block the call is expected at least once.
        new Expectations()
        {
            {
                DiagnosticsServiceRegistrar.registerStateDumper((StateDumper) any,
                        (BundleContext) any);
            }
        };
        // initialize object under test
        mOperationSetCallParkSipImpl = new OperationSetCallParkSipImpl(
                mMockOpSetBasicTelephonySipImpl, mMockOpSetPersPresence);
        
    }

    private void initServiceMap()
    {
        serviceMap = new ServiceMap();
        serviceMap.put(configurationService);
        serviceMap.put(resourceManagementService);
    }
    
    @Test
    public void testRefreshOrbitConfig() throws OperationFailedException
    {
        // Create expectations
        new Expectations()
        {
            {
                mMockOpSetPersPresence.getServerStoredContactListRoot();
                result = mMockParentGroup;
                // The retrieve access code is read from the user scope; this test does not check
                // its value.
                user.getProperty("net.java.dalvinix.communicator.plugin.callpark.retrieveaccesscode");
                result = "*15";
                
                // first config
                user.getPropertyNamesByPrefix(
                    "net.java.dalvinix.communicator.plugin.callpark.orbit", true);
                // Each returned property name is an orbit key. The key plus ".name" gives the
                // display name, and the bare key gives the orbit code.
                result = Arrays.asList("orbitcode.1", "orbitcode.2", "orbitcode.3");

                user.getString("orbitcode.1.name");
                result = "one";
                user.getString("orbitcode.2.name");
               result = "two";
                user.getString("orbitcode.3.name");
                result = "three";

                user.getString("orbitcode.1");
                result = "1";
                user.getString("orbitcode.2");
                result = "2";
                user.getString("orbitcode.3");
                result = "3";
                
                // times = 1 means each orbit code gets exactly one subscriber, placed in any
                // contact group. Each call returns a distinct contact mock, which the final
                // verification uses.
                mMockOpSetPersPresence.createCallParkSubscriber("1",  (ContactGroupSipImpl) any);
                result = mMockContactSipImpl1; times = 1;
                mMockOpSetPersPresence.createCallParkSubscriber("2",  (ContactGroupSipImpl) any);
                result = mMockContactSipImpl2; times = 1;
                mMockOpSetPersPresence.createCallParkSubscriber("3",  (ContactGroupSipImpl) any);
                result = mMockContactSipImpl3; times = 1;
            }
        };
        // Testing...
        // Orbits 1, 2 and 3 have been created but not 4
        mOperationSetCallParkSipImpl.refreshOrbits();
        // The second config drops orbit 1, keeps orbit 2 unchanged, renames orbit 3 from "three"
        // to "THREE" and adds orbit 4.
        new Expectations()
        {
            {
                // second config
                user.getPropertyNamesByPrefix(
                    "net.java.dalvinix.communicator.plugin.callpark.orbit", true);
                result = Arrays.asList("orbitcode.2", "orbitcode.3", "orbitcode.4");

                user.getString("orbitcode.2.name");
                result = "two";
                user.getString("orbitcode.3.name");
                result = "THREE";
                user.getString("orbitcode.4.name");
                result = "four";

                user.getString("orbitcode.2");
                result = "2";
                user.getString("orbitcode.3");
                result = "3";
                user.getString("orbitcode.4");
                result = "4";
                
                // Only orbits 3 and 4 get a new subscriber. None is recorded for orbit 2, whose
                // name and code did not change.
                mMockOpSetPersPresence.createCallParkSubscriber("3",  (ContactGroupSipImpl) any);
                result = mMockContactSipImpl3; times = 1;
                mMockOpSetPersPresence.createCallParkSubscriber("4",  (ContactGroupSipImpl) any);
                result = mMockContactSipImpl4; times = 1;
            }
        };
        mOperationSetCallParkSipImpl.refreshOrbits();
        // Contact 1 (the removed orbit) and contact 3 (the renamed orbit) must have been
        // unsubscribed. Contact 2 (unchanged) and contact 4 (just added) must not have been.
        new Verifications()
        {
            {
            // Orbits 1 and 3 have been unsubscribed but not 2 and 4
            mMockOpSetPersPresence.unsubscribe(mMockContactSipImpl1);
            mMockOpSetPersPresence.unsubscribe(mMockContactSipImpl2);times=0;
            mMockOpSetPersPresence.unsubscribe(mMockContactSipImpl3);
            mMockOpSetPersPresence.unsubscribe(mMockContactSipImpl4);times=0;
            }
        };
    }
}
