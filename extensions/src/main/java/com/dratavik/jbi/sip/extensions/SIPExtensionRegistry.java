package com.dratavik.jbi.sip.extensions;

import javax.wsdl.extensions.ExtensionRegistry;

/**
 * The SIPExtensionRegistry extends the basic ExtensionRegistry to provide serializers
 * for SIP extensions.
 */
public class SIPExtensionRegistry extends ExtensionRegistry {

    public SIPExtensionRegistry() {
        //Registers serializers for SIP extensions
        // The superclass constructor has already run, so this registry is usable here.
        new SIPExtSerializer().registerSerializer(this);
    }

}
