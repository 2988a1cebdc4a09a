package net.java.dalvinix.communicator.impl.unittest;

import mockit.Expectations;

import net.java.dalvinix.communicator.service.protocol.media.ProtocolMediaActivator;

import org.jitsi.impl.unittest.ServiceMap;
import org.jitsi.service.neomedia.MediaService;

/**
 * Test helper: stubs ProtocolMediaActivator's static getters with the services
 * of the map.
 */
public final class ProtocolMediaActivatorExpectations
    extends Expectations
{
    public ProtocolMediaActivatorExpectations(ServiceMap serviceMap)
    {
        super(ProtocolMediaActivator.class);

        ProtocolMediaActivator.getMediaService();
        result = serviceMap.get(MediaService.class.getSimpleName());
        minTimes = 0;
    }
}
