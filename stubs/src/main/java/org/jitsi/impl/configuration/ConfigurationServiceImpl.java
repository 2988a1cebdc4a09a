// Stand-in for the outside configuration library: an in-memory configuration,
// loaded from properties. Only the members this project calls.
package org.jitsi.impl.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;

/**
 * Keeps the global and the user properties in memory. Loaded names starting
 * with "user." go to the user scope, without that prefix.
 */
public class ConfigurationServiceImpl
    implements ConfigurationService
{
    private final Scope global = new Scope();
    private final Scope user = new Scope();

    public ScopedConfigurationService global()
    {
        return global;
    }

    public ScopedConfigurationService user()
    {
        return user;
    }

    /**
     * Loads properties into the two scopes.
     */
    public void load(Properties props)
    {
        for (String name : props.stringPropertyNames())
        {
            if (name.startsWith("user."))
                user.setProperty(name.substring(5), props.getProperty(name));
            else
                global.setProperty(name, props.getProperty(name));
        }
    }

    private static class Scope
        implements ScopedConfigurationService
    {
        private final Map<String, Object> properties
            = new ConcurrentHashMap<String, Object>();

        public Object getProperty(String name)
        {
            return properties.get(name);
        }

        public String getString(String name)
        {
            Object value = properties.get(name);
            return (value == null) ? null : value.toString().trim();
        }

        public String getString(String name, String defaultValue)
        {
            String value = getString(name);
            return (value == null) ? defaultValue : value;
        }

        public boolean getBoolean(String name, boolean defaultValue)
        {
            String value = getString(name);
            return (value == null) ? defaultValue : Boolean.parseBoolean(value);
        }

        public int getInt(String name, int defaultValue)
        {
            String value = getString(name);
            return (value == null) ? defaultValue : Integer.parseInt(value);
        }

        private void setProperty(String name, Object value)
        {
            if (value == null)
                properties.remove(name);
            else
                properties.put(name, value);
        }

        public List<String> getPropertyNamesByPrefix(String prefix,
                                                     boolean exactPrefixMatch)
        {
            List<String> names = new ArrayList<String>();
            for (String name : properties.keySet())
            {
                if (!name.startsWith(prefix + "."))
                    continue;
                if (!exactPrefixMatch
                    || name.indexOf('.', prefix.length() + 1) < 0)
                    names.add(name);
            }
            return names;
        }
    }
}
