// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.service.protocol;

/**
 * Thrown when an operation of the media library fails.
 */
public class OperationFailedException
    extends Exception
{
    private static final long serialVersionUID = 1L;
}
