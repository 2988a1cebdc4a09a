/*
 * Keeps the bundle context passed to start in a static field, so that the SIP provider's classes
 * can reach it and the services registered in it without holding a reference to the activator.
 * Each service getter looks its service up through ServiceUtils with that context at the time of
 * the call. Nothing is cached, so a getter returns whatever the context offers at that moment, and
 * before start or after stop the context it passes is null.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import net.java.dalvinix.communicator.service.commportal.ClassOfServiceService;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.version.VersionService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activates the SIP protocol provider bundle: keeps its bundle context and
 * looks up the services that the provider uses.
 */
public class SipActivator
    implements BundleActivator
{
    /**
     * Static and shared by every instance, so the last call to start or stop decides what all the
     * getters below see.
     */
    private static BundleContext bundleContext;

    public void start(BundleContext context)
    {
        bundleContext = context;
    }

    public void stop(BundleContext context)
    {
        // Cleared on stop, so from then on the getters pass a null context to ServiceUtils.
        bundleContext = null;
    }

    public static BundleContext getBundleContext()
    {
        return bundleContext;
    }

    /**
     * Looked up again on each call rather than kept, so a service registered after start is still
     * found.
     */
    public static ConfigurationService getConfigurationService()
    {
        return ServiceUtils.getService(bundleContext, ConfigurationService.class);
    }

    public static ResourceManagementService getResources()
    {
        return ServiceUtils.getService(bundleContext,
                                       ResourceManagementService.class);
    }

    public static PhoneNumberUtilsService getPhoneNumberUtils()
    {
        return ServiceUtils.getService(bundleContext,
                                       PhoneNumberUtilsService.class);
    }

    public static ClassOfServiceService getClassOfServiceService()
    {
        return ServiceUtils.getService(bundleContext, ClassOfServiceService.class);
    }

    public static NetworkAddressManagerService getNetworkAddressManagerService()
    {
        return ServiceUtils.getService(bundleContext,
                                       NetworkAddressManagerService.class);
    }

    public static VersionService getVersionService()
    {
        return ServiceUtils.getService(bundleContext, VersionService.class);
    }

    public static MediaService getMediaService()
    {
        return ServiceUtils.getService(bundleContext, MediaService.class);
    }

    public static ThreadingService getThreadingService()
    {
        return ServiceUtils.getService(bundleContext, ThreadingService.class);
    }
}
