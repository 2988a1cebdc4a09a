/*
 * Stores the bundle context in a static field on start and clears it on stop, so that static code
 * can look up the configuration service through it.
 */
package net.java.dalvinix.communicator.service.protocol;

import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Keeps the bundle context of the protocol service classes and looks their
 * services up.
 */
public class ProtocolProviderActivator
    implements BundleActivator
{
    private static BundleContext bundleContext;

    public void start(BundleContext context)
    {
        bundleContext = context;
    }

    public void stop(BundleContext context)
    {
        bundleContext = null;
    }

    public static ConfigurationService getConfigurationService()
    {
        // The service is looked up anew on each call; before start or after stop, the lookup is
        // passed a null context.
        return ServiceUtils.getService(bundleContext, ConfigurationService.class);
    }
}
