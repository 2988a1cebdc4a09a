/*
 * Checks that SIPExtensionRegistry makes WSDL4J understand the SIP elements. The first test reads
 * a sample document, finds the SIP element at the binding, an operation and a port as
 * UnknownExtensibilityElement with their attributes kept, then writes the definition back and
 * looks for those elements in the text. The second asks the registry directly, for each parent
 * type and element name, whether the type is allowed, can be created, and has the unknown-element
 * serializer and deserializer.
 */
package com.dratavik.jbi.sip.extensions;

import static org.junit.Assert.*;

import java.io.StringWriter;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensionDeserializer;
import javax.wsdl.extensions.UnknownExtensionSerializer;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.junit.Test;

public class SIPExtensionRegistryTest {

    @Test
    public void readsAndWritesSipBindingOperationAndAddress() throws Exception {
        WSDLFactory factory = WSDLFactory.newInstance();
        WSDLReader reader = factory.newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        reader.setExtensionRegistry(new SIPExtensionRegistry());
        // The relative path is resolved against the working directory, so the test must run from
        // the module directory.
        Definition def = reader.readWSDL("example/sip-service.wsdl");

        Binding binding = def.getBinding(new QName("urn:example:sip", "SipBinding"));
        assertEquals(new QName(SIPConstants.SIP_NS_URI, "binding"),
            ((UnknownExtensibilityElement) binding.getExtensibilityElements().get(0)).getElementType());
        UnknownExtensibilityElement op = (UnknownExtensibilityElement)
            binding.getBindingOperation("send", null, null).getExtensibilityElements().get(0);
        assertEquals("sendRequest", op.getElement().getAttribute("name"));
        Port port = def.getService(new QName("urn:example:sip", "SipService")).getPort("SipPort");
        assertEquals("alice", ((UnknownExtensibilityElement)
            port.getExtensibilityElements().get(0)).getElement().getAttribute("username"));

        StringWriter out = new StringWriter();
        factory.newWSDLWriter().writeWSDL(def, out);
        // Only this assertion passes the written text as its message, so a failure here shows the
        // whole output.
        assertTrue(out.toString(), out.toString().contains("<sip:binding"));
        assertTrue(out.toString().contains("<sip:operation name=\"sendRequest\""));
        // The address attribute must survive the read and write round trip unchanged.
        assertTrue(out.toString().contains("proxyport=\"5060\""));
    }

    @Test
    public void createsAndSerializesEachSipElementAtItsParent() throws Exception {
        SIPExtensionRegistry registry = new SIPExtensionRegistry();
        // Parallel arrays: index i pairs a parent type with the element name registered for it,
        // the same three pairs that SIPExtSerializer.registerSerializer sets up.
        Class[] parents = {Binding.class, BindingOperation.class, Port.class};
        String[] names = {"binding", "operation", "address"};
        for (int i = 0; i < names.length; i++) {
            QName type = new QName(SIPConstants.SIP_NS_URI, names[i]);
            assertTrue(names[i], registry.getAllowableExtensions(parents[i]).contains(type));
            // createExtension builds an instance of the class mapped for the pair and stamps it
            // with the requested element type, so a missing mapExtensionTypes call fails here.
            assertEquals(type, registry.createExtension(parents[i], type).getElementType());
            assertTrue(registry.querySerializer(parents[i], type) instanceof UnknownExtensionSerializer);
            assertTrue(registry.queryDeserializer(parents[i], type) instanceof UnknownExtensionDeserializer);
        }
    }
}
