// Stand-in for the outside media library: only the members this project calls.
package org.jitsi.impl.neomedia.codec;

/**
 * The priorities of the encodings, kept in the configuration.
 */
public class EncodingConfigurationConfigImpl
{
    /** The prefix of the names of the properties that hold the priorities. */
    private final String propPrefix;

    public EncodingConfigurationConfigImpl(String propPrefix)
    {
        this.propPrefix = propPrefix;
    }
}
