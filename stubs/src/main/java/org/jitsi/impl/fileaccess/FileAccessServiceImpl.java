// Stand-in for the outside file access library: only the members this project calls.
package org.jitsi.impl.fileaccess;

import org.jitsi.service.fileaccess.FileAccessService;

/**
 * The file access service.
 */
public class FileAccessServiceImpl
    implements FileAccessService
{
}
