// Stand-in for the outside version library: only the members this project calls.
package org.jitsi.service.version;

/**
 * The version of the running application.
 */
public interface Version
{
    String getApplicationName();

    /**
     * @return the version as "major.minor.build"
     */
    String toString();
}
