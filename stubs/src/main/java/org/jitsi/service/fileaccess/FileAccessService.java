// Stand-in for the outside file access library: only the members this project calls.
package org.jitsi.service.fileaccess;

/**
 * Gives access to the files of the application.
 */
public interface FileAccessService
{
}
