package net.java.dalvinix.communicator.impl.unittest;

import mockit.Expectations;

import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.configuration.ConfigurationService;

/**
 * Test helper: stubs ProtocolProviderActivator's static getters with the services of the
 * map.
 */
public final class ProtocolProviderActivatorExpectations
    extends Expectations
{
    public ProtocolProviderActivatorExpectations(ServiceMap serviceMap)
    {
        super(ProtocolProviderActivator.class);

        ProtocolProviderActivator.getConfigurationService();
        result = serviceMap.get(ConfigurationService.class.getSimpleName());
        minTimes = 0;
    }
}
