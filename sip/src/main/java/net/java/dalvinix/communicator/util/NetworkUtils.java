package net.java.dalvinix.communicator.util;

import java.net.InetSocketAddress;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.java.dalvinix.communicator.service.dns.DnssecException;

import org.apache.log4j.Logger;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/**
 * Checks IP addresses and looks up NAPTR, SRV, A and AAAA records in the DNS.
 * The DNS server is the system property {@link #DNS_SERVER_PROPERTY} as
 * host[:port] (an IPv6 host in brackets), else the system's resolver.
 */
public final class NetworkUtils
{
    /** The system property naming the DNS server to ask. */
    public static final String DNS_SERVER_PROPERTY
        = "net.java.dalvinix.communicator.util.dns.SERVER";

    private static final Logger logger = Logger.getLogger(NetworkUtils.class);

    private NetworkUtils()
    {
    }

    /**
     * @return whether the address is an IPv4 or IPv6 literal, the latter
     * optionally in brackets
     */
    public static boolean isValidIPAddress(String address)
    {
        if (address == null || address.isEmpty())
        {
            return false;
        }
        if (address.startsWith("[") && address.endsWith("]"))
        {
            String ipv6 = address.substring(1, address.length() - 1);
            return Address.toByteArray(ipv6, Address.IPv6) != null;
        }
        return Address.isDottedQuad(address)
            || Address.toByteArray(address, Address.IPv6) != null;
    }

    /**
     * Looks up the SIP NAPTR records of a domain, sorted by order then
     * preference.
     *
     * @return rows of {order, service, SRV name, transport}, the transport
     * null when the service names none; null when there are none
     */
    public static String[][] getNAPTRRecords(String domain)
        throws ParseException, DnssecException
    {
        Record[] records = lookup(domain, Type.NAPTR);
        if (records == null)
        {
            return null;
        }
        Arrays.sort(records, Comparator
            .comparingInt((Record r) -> ((NAPTRRecord) r).getOrder())
            .thenComparingInt(r -> ((NAPTRRecord) r).getPreference()));
        List<String[]> rows = new ArrayList<>();
        for (Record record : records)
        {
            NAPTRRecord naptr = (NAPTRRecord) record;
            String service = naptr.getService().toUpperCase();
            if (!naptr.getFlags().equalsIgnoreCase("s")
                || !service.startsWith("SIP"))
            {
                continue;
            }
            String transport = null;
            if (service.endsWith("+D2U"))
            {
                transport = "UDP";
            }
            else if (service.endsWith("+D2T"))
            {
                transport = service.startsWith("SIPS") ? "TLS" : "TCP";
            }
            else if (service.endsWith("+D2S"))
            {
                transport = "SCTP";
            }
            rows.add(new String[] {String.valueOf(naptr.getOrder()),
                naptr.getService(), naptr.getReplacement().toString(true),
                transport});
        }
        return rows.isEmpty() ? null : rows.toArray(new String[0][]);
    }

    /**
     * Looks up the SRV records of _service._proto.domain.
     *
     * @return the records sorted by priority, or null when there are none
     */
    public static SRVRecord[] getSRVRecords(String service, String proto,
                                            String domain)
        throws ParseException, DnssecException
    {
        return getSRVRecords(
            "_" + service + "._" + proto.toLowerCase() + "." + domain);
    }

    /**
     * @return the SRV records of the name sorted by priority, or null when
     * there are none
     */
    public static SRVRecord[] getSRVRecords(String name)
        throws ParseException, DnssecException
    {
        Record[] records = lookup(name, Type.SRV);
        if (records == null)
        {
            return null;
        }
        Arrays.sort(records, Comparator.comparingInt(
            r -> ((org.xbill.DNS.SRVRecord) r).getPriority()));
        List<SRVRecord> result = new ArrayList<>();
        for (Record record : records)
        {
            org.xbill.DNS.SRVRecord srv = (org.xbill.DNS.SRVRecord) record;
            // A target of "." means the service is not offered.
            if (!srv.getTarget().equals(Name.root))
            {
                result.add(new SRVRecord(srv));
            }
        }
        return result.isEmpty() ? null : result.toArray(new SRVRecord[0]);
    }

    /**
     * Looks up the IPv4 then IPv6 addresses of a domain; an IP literal gives
     * itself.
     *
     * @return the addresses with the port, or null when there are none
     */
    public static InetSocketAddress[] getAandAAAARecords(String domain,
                                                         int port)
        throws ParseException, DnssecException
    {
        if (isValidIPAddress(domain))
        {
            return new InetSocketAddress[]
                {new InetSocketAddress(domain, port)};
        }
        List<InetSocketAddress> result = new ArrayList<>();
        for (int type : new int[] {Type.A, Type.AAAA})
        {
            Record[] records = lookup(domain, type);
            for (Record record : (records == null) ? new Record[0] : records)
            {
                result.add(new InetSocketAddress((record instanceof ARecord)
                    ? ((ARecord) record).getAddress() : ((AAAARecord) record).getAddress(),
                    port));
            }
        }
        return result.isEmpty()
            ? null : result.toArray(new InetSocketAddress[0]);
    }

    /**
     * @return the records of the type for the name, or null when there are
     * none or the look-up failed
     */
    private static Record[] lookup(String name, int type)
        throws ParseException
    {
        Lookup lookup;
        try
        {
            lookup = new Lookup(name, type);
        }
        catch (TextParseException e)
        {
            throw new ParseException(e.getMessage(), 0);
        }
        String server = System.getProperty(DNS_SERVER_PROPERTY);
        if (server != null && !server.trim().isEmpty())
        {
            URI uri = URI.create("dns://" + server.trim());
            int port = (uri.getPort() == -1)
                ? SimpleResolver.DEFAULT_PORT : uri.getPort();
            lookup.setResolver(new SimpleResolver(
                new InetSocketAddress(uri.getHost(), port)));
        }
        Record[] records = lookup.run();
        if (records == null && lookup.getResult() != Lookup.HOST_NOT_FOUND
            && lookup.getResult() != Lookup.TYPE_NOT_FOUND)
        {
            logger.warn("DNS look-up of " + Type.string(type) + " " + name
                + " failed: " + lookup.getErrorString());
        }
        return records;
    }
}
