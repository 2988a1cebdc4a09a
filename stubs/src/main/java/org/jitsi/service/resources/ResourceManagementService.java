// Stand-in for the outside resource library: only the members this project calls.
package org.jitsi.service.resources;

/**
 * Gives the localized strings of the application.
 */
public interface ResourceManagementService
{
    /**
     * @return the string of the key, or the key itself when there is none
     */
    String getI18NString(String key);
}
