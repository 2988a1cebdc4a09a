/*
 * Hands out one shared Version for this build, whose application name is "Dalvinix" and whose
 * string form is "1.0.0".
 */
package net.java.dalvinix.communicator.impl.version;

import net.java.dalvinix.communicator.service.version.VersionService;

import org.jitsi.service.version.Version;

/**
 * The version of this build.
 */
public class VersionServiceImpl
    implements VersionService
{
    /**
     * It is created once for the class, so every caller gets the same object.
     */
    private static final Version CURRENT = new Version()
    {
        public String getApplicationName()
        {
            return "Dalvinix";
        }

        public String toString()
        {
            return "1.0.0";
        }
    };

    public Version getCurrentVersion()
    {
        return CURRENT;
    }
}
