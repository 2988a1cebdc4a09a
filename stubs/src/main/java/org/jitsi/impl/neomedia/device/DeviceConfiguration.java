// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.impl.neomedia.device;

/**
 * The capture and playback devices that the user chose.
 */
public class DeviceConfiguration
{
}
