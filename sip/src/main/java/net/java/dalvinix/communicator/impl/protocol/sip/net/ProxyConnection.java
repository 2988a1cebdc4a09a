package net.java.dalvinix.communicator.impl.protocol.sip.net;

import java.net.InetSocketAddress;

import net.java.dalvinix.communicator.impl.protocol.sip.ProtocolProviderServiceSipImpl;
import net.java.dalvinix.communicator.impl.protocol.sip.SipAccountID;
import net.java.dalvinix.communicator.service.dns.DnssecException;
import net.java.dalvinix.communicator.service.protocol.AccountID;

/**
 * The address and transport of the proxy a SIP account talks to, walked
 * through one candidate at a time.
 */
public abstract class ProxyConnection
{
    protected final SipAccountID account;
    protected InetSocketAddress socketAddress;
    protected String transport;

    protected ProxyConnection(SipAccountID account)
    {
        this.account = account;
    }

    /**
     * Creates the connection for the account of a provider: to its proxy
     * address, else the domain of its user ID, else its server address.
     */
    public static ProxyConnection create(
        ProtocolProviderServiceSipImpl provider)
    {
        SipAccountID account = (SipAccountID) provider.getAccountID();
        String host
            = account.getAccountPropertyString(SipAccountID.PROXY_ADDRESS);
        if (host == null || host.isEmpty())
        {
            String userID = account.getAccountPropertyString(AccountID.USER_ID);
            int at = (userID == null) ? -1 : userID.indexOf('@');
            host = (at < 0 || at == userID.length() - 1)
                ? account.getAccountPropertyString(AccountID.SERVER_ADDRESS)
                : userID.substring(at + 1);
        }
        String transport = account.getAccountPropertyString(
            SipAccountID.PREFERRED_TRANSPORT);
        if (transport == null || transport.isEmpty())
        {
            transport = "UDP";
        }
        return new AutoProxyConnection(account, host, transport);
    }

    /**
     * Moves to the next address of the proxy.
     *
     * @return true when there is a next address, false when all were tried
     */
    public abstract boolean getNextAddress()
        throws DnssecException;

    /**
     * @return the current address of the proxy
     */
    public InetSocketAddress getAddress()
    {
        return socketAddress;
    }

    /**
     * @return the transport to the current address of the proxy
     */
    public String getTransport()
    {
        return transport;
    }

    /**
     * Starts again from the first address.
     */
    public abstract void reset();
}
