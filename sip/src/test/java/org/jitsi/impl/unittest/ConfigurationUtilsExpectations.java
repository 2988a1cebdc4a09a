package org.jitsi.impl.unittest;

import mockit.Expectations;

import net.java.dalvinix.communicator.util.ConfigurationUtils;

/**
 * Test helper: the switches of ConfigurationUtils are on, whatever the
 * configuration service of the map holds.
 */
public final class ConfigurationUtilsExpectations
    extends Expectations
{
    public ConfigurationUtilsExpectations(ServiceMap serviceMap)
    {
        super(ConfigurationUtils.class);

        ConfigurationUtils.isVoIPEnabled();
        result = true;
        minTimes = 0;

        ConfigurationUtils.isPhoneServiceEnabled();
        result = true;
        minTimes = 0;
    }
}
