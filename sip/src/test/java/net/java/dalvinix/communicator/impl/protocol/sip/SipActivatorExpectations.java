/*
 * Partially mocks SipActivator's static service getters so that each one returns an instance taken
 * from a ServiceMap. The map is keyed by the service interface's simple name, except the version
 * service, which uses the literal key "VersionService". Every recording sets minTimes = 0, so code
 * under test may call any, all or none of these getters. Each map value is cast to its expected
 * type, so a wrong type in the map fails with ClassCastException when the expectations are built.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import mockit.Expectations;

import net.java.dalvinix.communicator.impl.version.VersionServiceImpl;
import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleContext;

public final class SipActivatorExpectations
    extends Expectations
{
    public SipActivatorExpectations(ServiceMap serviceMap)
    {
        // Passing the class makes it partially mocked, so SipActivator methods not recorded below
        // keep their real behaviour.
        super(SipActivator.class);
        
        ConfigurationService
            configurationService =
                (ConfigurationService) serviceMap.get(
                        ConfigurationService.class.getSimpleName());
        ResourceManagementService
            resourceManagementService =
                (ResourceManagementService) serviceMap.get(
                        ResourceManagementService.class.getSimpleName());
        PhoneNumberUtilsService
            phoneNumberUtils =
                (PhoneNumberUtilsService) serviceMap.get(
                        PhoneNumberUtilsService.class.getSimpleName());
        ClassOfServiceService
            classOfService =
                (ClassOfServiceService) serviceMap.get(
                        ClassOfServiceService.class.getSimpleName());
        NetworkAddressManagerService
            networkAddressManagerService =
                (NetworkAddressManagerService) serviceMap.get(
                        NetworkAddressManagerService.class.getSimpleName());
        // Cast to the VersionServiceImpl class rather than to an interface, so the map entry must
        // be that implementation.
        VersionServiceImpl
            versionService =
                (VersionServiceImpl) serviceMap.get(
                        "VersionService");
        BundleContext
            bundleContext =
                (BundleContext) serviceMap.get(
                        BundleContext.class.getSimpleName());
        
        // Each result and minTimes applies to the call recorded just before it, so every such
        // group must stay together and in this order.
        SipActivator.getResources();
        result = resourceManagementService;
        minTimes = 0;
        
        SipActivator.getConfigurationService();
        result = configurationService;
        minTimes = 0;
        
        SipActivator.getPhoneNumberUtils();
        result = phoneNumberUtils;
        minTimes = 0;
        
        SipActivator.getClassOfServiceService();
        result = classOfService;
        minTimes = 0;
        
        SipActivator.getNetworkAddressManagerService();
        result = networkAddressManagerService;
        minTimes = 0;
        
        SipActivator.getVersionService();
        result = versionService;
        minTimes = 0;
        
        // The threading service is looked up and cast inline, with no local variable.
        SipActivator.getThreadingService();
        result =
            (ThreadingService) serviceMap.get(
                    ThreadingService.class.getSimpleName());
        minTimes = 0;
        
        SipActivator.getBundleContext();
        result = bundleContext;
        minTimes = 0;

    }
}
