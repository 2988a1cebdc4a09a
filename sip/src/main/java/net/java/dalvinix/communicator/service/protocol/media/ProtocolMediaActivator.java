/*
 * Holds the bundle context in a static field from start to stop, so that static code can fetch the
 * media service through ServiceUtils.
 */
package net.java.dalvinix.communicator.service.protocol.media;

import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.service.neomedia.MediaService;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Keeps the bundle context of the protocol media classes and looks their
 * services up.
 */
public class ProtocolMediaActivator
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

    public static MediaService getMediaService()
    {
        // The service is fetched on every call rather than cached, and the lookup is passed a null
        // context outside the span from start to stop.
        return ServiceUtils.getService(bundleContext, MediaService.class);
    }
}
