package net.java.dalvinix.communicator.util;

import org.jitsi.service.configuration.ConfigurationService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Keeps the bundle context of the utilities and looks their services up.
 */
public class UtilActivator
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
        return ServiceUtils.getService(bundleContext, ConfigurationService.class);
    }
}
