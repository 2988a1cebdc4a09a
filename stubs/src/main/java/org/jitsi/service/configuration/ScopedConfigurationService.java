// Stand-in for the outside configuration library: only the members this project calls.
package org.jitsi.service.configuration;

import java.util.List;

/**
 * The properties of one scope of the configuration (global or user).
 */
public interface ScopedConfigurationService
{
    Object getProperty(String name);

    String getString(String name);

    String getString(String name, String defaultValue);

    boolean getBoolean(String name, boolean defaultValue);

    int getInt(String name, int defaultValue);

    /**
     * @param exactPrefixMatch true for names directly under the prefix only
     * @return the names of the properties under the prefix
     */
    List<String> getPropertyNamesByPrefix(String prefix, boolean exactPrefixMatch);
}
