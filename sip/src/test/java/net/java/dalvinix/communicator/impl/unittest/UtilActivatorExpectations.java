/*
 * Partially mocks UtilActivator so its getConfigurationService returns the map's entry keyed by
 * the ConfigurationService simple name, or null if there is none.
 */
package net.java.dalvinix.communicator.impl.unittest;

import mockit.Expectations;

import net.java.dalvinix.communicator.util.UtilActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;

/**
 * Test helper: stubs UtilActivator's static getters with the services of the
 * map.
 */
public final class UtilActivatorExpectations
    extends Expectations
{
    public UtilActivatorExpectations(ServiceMap serviceMap)
    {
        super(UtilActivator.class);

        UtilActivator.getConfigurationService();
        result = serviceMap.get(ConfigurationService.class.getSimpleName());
        // Allows zero calls, so tests that never read the configuration still pass.
        minTimes = 0;
    }
}
