/*
 * An OSGi bundle activator for the contact list. On start it keeps the bundle context in a static
 * field and registers a new MetaContactListServiceImpl as MetaContactListService; on stop it
 * clears the field. getPhoneNumberUtils looks the phone number service up through the stored
 * context, so it depends on start having run and stop not yet having run.
 */
package net.java.dalvinix.communicator.impl.contactlist;

import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activates the contact list bundle: keeps its bundle context and registers
 * the contact list service.
 */
public class ContactListActivator
    implements BundleActivator
{
    /**
     * Static so other classes in the bundle reach the context through getPhoneNumberUtils without
     * holding the activator.
     */
    private static BundleContext bundleContext;

    public void start(BundleContext context)
    {
        bundleContext = context;
        context.registerService(MetaContactListService.class,
            new MetaContactListServiceImpl(), null);
    }

    public void stop(BundleContext context)
    {
        // The service registered in start is not unregistered here; the framework removes a
        // stopping bundle's registrations itself.
        bundleContext = null;
    }

    public static PhoneNumberUtilsService getPhoneNumberUtils()
    {
        return ServiceUtils.getService(bundleContext,
                                       PhoneNumberUtilsService.class);
    }
}
