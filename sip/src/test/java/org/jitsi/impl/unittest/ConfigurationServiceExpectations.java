/*
 * Records that the given configuration service answers global() and user() with the given scope
 * objects; each may be called any number of times, including none, so a test needn't touch both
 * scopes.
 */
package org.jitsi.impl.unittest;

import mockit.Expectations;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;

/**
 * Test helper: the configuration service hands out the given global and user
 * scopes.
 */
public class ConfigurationServiceExpectations
    extends Expectations
{
    public ConfigurationServiceExpectations(ConfigurationService config,
                                            ScopedConfigurationService global,
                                            ScopedConfigurationService user)
    {
        config.global();
        result = global;
        minTimes = 0;

        config.user();
        result = user;
        minTimes = 0;
    }
}
