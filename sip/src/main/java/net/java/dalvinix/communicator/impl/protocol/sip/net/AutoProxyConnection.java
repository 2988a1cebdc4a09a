/*
 * Turns a proxy address into a queue of address and transport candidates that callers walk one at
 * a time through getNextAddress. An IP literal gives a single candidate, on the account's proxy
 * port or else the default port of the transport. A domain is resolved on the first call. NAPTR
 * records are tried first, then an SRV lookup for sip over the default transport, then plain
 * A/AAAA records, and each step runs only when the ones before gave no candidates. reset empties
 * the queue, so the next call resolves again.
 */
package net.java.dalvinix.communicator.impl.protocol.sip.net;

import java.net.InetSocketAddress;
import java.text.ParseException;
import java.util.LinkedList;

import javax.sip.ListeningPoint;

import net.java.dalvinix.communicator.impl.protocol.sip.SipAccountID;
import net.java.dalvinix.communicator.service.dns.DnssecException;
import net.java.dalvinix.communicator.util.NetworkUtils;
import net.java.dalvinix.communicator.util.SRVRecord;

import org.apache.log4j.Logger;

/**
 * Finds the proxy of a domain as RFC 3263 does: through NAPTR then SRV then
 * A/AAAA records, or takes an IP literal as it is.
 */
public class AutoProxyConnection
    extends ProxyConnection
{
    /** How far the address was resolved. */
    private enum State
    {
        /**
         * New is a domain not yet resolved and IP is an IP literal. The other states record which
         * DNS step last filled the candidates.
         */
        New, IP, Hosts, SrvHostIPs, NaptrSrvHostIPs
    }

    /** A resolved address and its transport. */
    private static class Candidate
    {
        private final InetSocketAddress socketAddress;
        private final String transport;

        private Candidate(InetSocketAddress socketAddress, String transport)
        {
            this.socketAddress = socketAddress;
            this.transport = transport;
        }
    }

    private static final Logger logger
        = Logger.getLogger(AutoProxyConnection.class);

    private final String address;
    private final String defaultTransport;
    /**
     * Filled once by resolve and consumed from the front, one candidate per call.
     */
    private final LinkedList<Candidate> candidates = new LinkedList<>();
    private State state;

    /**
     * @param address the IP address or domain of the proxy
     * @param defaultTransport the transport when DNS names none
     */
    public AutoProxyConnection(SipAccountID account, String address,
                               String defaultTransport)
    {
        super(account);
        this.address = address;
        this.defaultTransport = defaultTransport;
        reset();
    }

    @Override
    public boolean getNextAddress()
        throws DnssecException
    {
        if (state == State.IP)
        {
            if (socketAddress != null)
            {
                // An IP literal has one candidate only: once socketAddress is set, later calls
                // report the end until reset clears it.
                return false;
            }
            socketAddress = new InetSocketAddress(address,
                account.getAccountPropertyInt(SipAccountID.PROXY_PORT,
                    defaultPort(defaultTransport)));
            transport = defaultTransport;
            return true;
        }
        try
        {
            return getNextAddressFromDns();
        }
        catch (ParseException e)
        {
            // A parse failure is logged and treated as no more addresses. A DnssecException is not
            // caught here and reaches the caller.
            logger.error("Cannot resolve proxy " + address, e);
            return false;
        }
    }

    @Override
    public void reset()
    {
        socketAddress = null;
        transport = defaultTransport;
        candidates.clear();
        // An IP literal skips DNS entirely. Anything else returns to New, so the next
        // getNextAddress resolves it afresh.
        state = NetworkUtils.isValidIPAddress(address) ? State.IP : State.New;
    }

    /**
     * Resolves the address on the first call, then gives the next candidate.
     */
    private boolean getNextAddressFromDns()
        throws DnssecException, ParseException
    {
        // Only the first call after reset resolves. The state then leaves New, so later calls just
        // take the next candidate and return false once the queue is empty.
        if (state == State.New)
        {
            resolve();
        }
        Candidate next = candidates.poll();
        if (next == null)
        {
            return false;
        }
        socketAddress = next.socketAddress;
        transport = next.transport;
        return true;
    }

    private void resolve()
        throws DnssecException, ParseException
    {
        String[][] naptrRecords = NetworkUtils.getNAPTRRecords(address);
        if (naptrRecords != null)
        {
            for (String[] row : naptrRecords)
            {
                // Column 2 of each NAPTR row is looked up as an SRV name and column 3 is its
                // transport, with the default transport when it is null.
                addSrvHosts(NetworkUtils.getSRVRecords(row[2]),
                    (row[3] == null) ? defaultTransport : row[3]);
            }
            // This is set even when the rows give no hosts. In that case the next step runs and
            // overwrites it.
            state = State.NaptrSrvHostIPs;
        }
        if (candidates.isEmpty())
        {
            addSrvHosts(
                NetworkUtils.getSRVRecords("sip", defaultTransport, address),
                defaultTransport);
            state = State.SrvHostIPs;
        }
        if (candidates.isEmpty())
        {
            // The port comes from the transport: 5061 for TLS, 5060 otherwise.
            addHosts(NetworkUtils.getAandAAAARecords(address,
                defaultPort(defaultTransport)), defaultTransport);
            state = State.Hosts;
        }
    }

    private void addSrvHosts(SRVRecord[] srvRecords, String transport)
        throws DnssecException, ParseException
    {
        if (srvRecords != null)
        {
            for (SRVRecord srv : srvRecords)
            {
                addHosts(NetworkUtils.getAandAAAARecords(srv.getTarget(),
                    srv.getPort()), transport);
            }
        }
    }

    private void addHosts(InetSocketAddress[] hosts, String transport)
    {
        if (hosts != null)
        {
            for (InetSocketAddress host : hosts)
            {
                candidates.add(new Candidate(host, transport));
            }
        }
    }

    private static int defaultPort(String transport)
    {
        // The check ignores case, so "tls" also gets 5061. UDP, TCP and any other transport get
        // 5060.
        return ListeningPoint.TLS.equalsIgnoreCase(transport)
            ? ListeningPoint.PORT_5061 : ListeningPoint.PORT_5060;
    }
}
