package net.java.dalvinix.communicator.util;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Looks services up in a bundle context.
 */
public class ServiceUtils
{
    /**
     * @return the service registered under the class, or null when there is
     * none
     */
    public static <T> T getService(BundleContext bundleContext,
                                   Class<T> serviceClass)
    {
        if (bundleContext == null)
            return null;
        ServiceReference<T> ref = bundleContext.getServiceReference(serviceClass);
        return (ref == null) ? null : bundleContext.getService(ref);
    }
}
