package com.dratavik.jbi.sip.extensions;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Port;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensionDeserializer;
import javax.wsdl.extensions.UnknownExtensionSerializer;
import javax.xml.namespace.QName;

/**
 * Registers the serializers and deserializers of the SIP binding, operation
 * and address elements.
 */
public class SIPExtSerializer {

    /**
     * Registers the SIP elements at the binding, the binding operation and
     * the port of a WSDL document.
     * @param registry the registry to add them to
     */
    public void registerSerializer(ExtensionRegistry registry) {
        register(registry, Binding.class, "binding");
        register(registry, BindingOperation.class, "operation");
        register(registry, Port.class, "address");
    }

    private void register(ExtensionRegistry registry, Class parent, String name) {
        QName type = new QName(SIPConstants.SIP_NS_URI, name);
        registry.registerSerializer(parent, type, new UnknownExtensionSerializer());
        registry.registerDeserializer(parent, type, new UnknownExtensionDeserializer());
        registry.mapExtensionTypes(parent, type, UnknownExtensibilityElement.class);
    }
}
