/*
 * Reads the WSDL document named by the first argument with a reader whose extension registry is a
 * SIPExtensionRegistry, so SIP elements come back as UnknownExtensibilityElement objects. It then
 * walks every binding and each of its operations, and every port of every service, printing one
 * line per SIP element. Finally it writes the whole definition to standard output. The print
 * helper filters each extensibility list by namespace and renders the element's local name and its
 * DOM attributes.
 */
package com.dratavik.jbi.sip.extensions.example;

import com.dratavik.jbi.sip.extensions.SIPConstants;
import com.dratavik.jbi.sip.extensions.SIPExtensionRegistry;

import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Reads the WSDL file named on the command line with the SIP extension
 * registry, prints the SIP elements it holds and writes it back to standard
 * output.
 */
public class SIPWsdlExample {

    public static void main(String[] args) throws Exception {
        WSDLFactory factory = WSDLFactory.newInstance();
        WSDLReader reader = factory.newWSDLReader();
        // Turns off the reader's progress messages so standard output holds only the printed lines
        // and the written document.
        reader.setFeature("javax.wsdl.verbose", false);
        // Must be set before readWSDL, since the registry decides which deserializer reads each
        // extension element.
        reader.setExtensionRegistry(new SIPExtensionRegistry());
        // Only args[0] is used; with no argument this throws ArrayIndexOutOfBoundsException before
        // anything is printed.
        Definition def = reader.readWSDL(args[0]);

        for (Object b : def.getBindings().values()) {
            Binding binding = (Binding) b;
            print("binding " + binding.getQName().getLocalPart(),
                  binding.getExtensibilityElements());
            for (Object o : binding.getBindingOperations()) {
                BindingOperation op = (BindingOperation) o;
                print("operation " + op.getName(), op.getExtensibilityElements());
            }
        }
        for (Object s : def.getServices().values()) {
            for (Object p : ((Service) s).getPorts().values()) {
                Port port = (Port) p;
                print("port " + port.getName(), port.getExtensibilityElements());
            }
        }
        factory.newWSDLWriter().writeWSDL(def, System.out);
    }

    private static void print(String parent, List elements) {
        for (Object o : elements) {
            // Skips anything that is not an UnknownExtensibilityElement or whose element type is
            // outside SIP_NS_URI, so other extension elements at the same parent print nothing.
            if (!(o instanceof UnknownExtensibilityElement)
                || !SIPConstants.SIP_NS_URI.equals(
                    ((UnknownExtensibilityElement) o).getElementType().getNamespaceURI()))
                continue;
            Element e = ((UnknownExtensibilityElement) o).getElement();
            // For example, an operation named send holding a sip:operation element with
            // name="sendRequest" prints operation send: sip:operation name="sendRequest".
            StringBuilder line = new StringBuilder(parent + ": sip:" + e.getLocalName());
            NamedNodeMap attrs = e.getAttributes();
            // Attributes come in NamedNodeMap order, which need not be their order in the
            // document.
            for (int i = 0; i < attrs.getLength(); i++)
                line.append(' ').append(attrs.item(i).getNodeName())
                    .append("=\"").append(attrs.item(i).getNodeValue()).append('"');
            System.out.println(line);
        }
    }
}
