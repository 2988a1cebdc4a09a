package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.Map;

import net.java.dalvinix.communicator.service.protocol.AccountID;

/**
 * The account of a SIP protocol provider.
 */
public class SipAccountID
    extends AccountID
{
    /** The property key of the outbound proxy address. */
    public static final String PROXY_ADDRESS = "PROXY_ADDRESS";
    /** The property key of the outbound proxy port. */
    public static final String PROXY_PORT = "PROXY_PORT";
    /** The property key of the preferred transport. */
    public static final String PREFERRED_TRANSPORT = "PREFERRED_TRANSPORT";

    public SipAccountID(String userID, Map<String, String> properties,
                        String serverAddress)
    {
        super(userID, properties, serverAddress);
    }
}
