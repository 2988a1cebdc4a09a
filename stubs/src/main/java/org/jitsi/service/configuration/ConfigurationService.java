// Stand-in for the outside configuration library: only the members this project calls.
package org.jitsi.service.configuration;

/**
 * The configuration, in a global scope and a user scope.
 */
public interface ConfigurationService
{
    ScopedConfigurationService global();

    ScopedConfigurationService user();
}
