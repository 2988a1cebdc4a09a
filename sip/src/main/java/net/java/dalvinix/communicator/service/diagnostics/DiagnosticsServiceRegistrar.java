package net.java.dalvinix.communicator.service.diagnostics;

import org.osgi.framework.BundleContext;

/**
 * Makes state dumpers known to the diagnostics of the application.
 */
public class DiagnosticsServiceRegistrar
{
    /**
     * Registers the dumper as a service of the bundle context, when there is
     * one.
     */
    public static void registerStateDumper(StateDumper dumper,
                                           BundleContext context)
    {
        if (context != null)
            context.registerService(StateDumper.class, dumper, null);
    }
}
