// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.impl.neomedia.codec;

/**
 * The priorities of the encodings, kept in the configuration.
 */
public class EncodingConfigurationConfigImpl
{
    /**
     * @param propPrefix the prefix of the names of the properties that hold
     * the priorities; this stand-in reads none
     */
    public EncodingConfigurationConfigImpl(String propPrefix)
    {
    }
}
