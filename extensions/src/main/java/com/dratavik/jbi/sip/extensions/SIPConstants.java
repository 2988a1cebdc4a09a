package com.dratavik.jbi.sip.extensions;

/**
 * Constants for working with SIP extensible elements.
 * 
 */
public class SIPConstants {
    
    /** SIP namespace URI */
    public static final String SIP_NS_URI =
            "http://schemas.sun.com/jbi/wsdl-extensions/sip/";
       
}
