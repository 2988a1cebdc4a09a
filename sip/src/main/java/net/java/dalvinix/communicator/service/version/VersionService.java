package net.java.dalvinix.communicator.service.version;

import org.jitsi.service.version.Version;

/**
 * Gives the version of the running application.
 */
public interface VersionService
{
    Version getCurrentVersion();
}
