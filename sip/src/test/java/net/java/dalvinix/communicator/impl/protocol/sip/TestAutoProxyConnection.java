/*
 * Tests AutoProxyConnection's reset and its private getNextAddressFromDns, using a mocked
 * SipAccountID and a mocked NetworkUtils. Each test builds a connection for dummyhost.com over
 * TCP. Deencapsulation then invokes the private method and reads the private fields address and
 * state, and each test compares state's toString with an expected name. The DNS tests script the
 * NAPTR, SRV and A/AAAA answers to choose which stage supplies an address. When all three are null
 * the method returns false. An A/AAAA answer alone gives Hosts, an SRV answer gives SrvHostIPs,
 * and a NAPTR answer gives NaptrSrvHostIPs.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.net.InetSocketAddress;
import java.text.ParseException;

import junit.framework.TestCase;

import mockit.Deencapsulation;
import mockit.Expectations;
import mockit.Mocked;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.impl.protocol.sip.net.AutoProxyConnection;
import net.java.dalvinix.communicator.service.dns.DnssecException;
import net.java.dalvinix.communicator.util.NetworkUtils;
import net.java.dalvinix.communicator.util.SRVRecord;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMockit.class)
public final class TestAutoProxyConnection
{
    /**
     * stubOutClassInitialization also suppresses SipAccountID's static initializer, so no real
     * class setup runs for the mocked account.
     */
    @Mocked(stubOutClassInitialization = true)
    SipAccountID account;
    @Mocked
    NetworkUtils networkUtils;

    private AutoProxyConnection autoProxyCon;

    @Before
    public void beforeEach()
    {
        new Expectations()
        {{
                account.getAccountPropertyString("USER_ID");
                result = "dummyuser@dummyhost.com";
                minTimes = 0;
            }};

        autoProxyCon = new AutoProxyConnection(account,
                "dummyhost.com",
                "TCP");
    }

    @Test
    public void testReset()
    {
        // The mocked isValidIPAddress returns its default false here, so after reset the hostname
        // is kept and state is New.
        autoProxyCon.reset();
        String address = Deencapsulation.getField(autoProxyCon, "address");
        Assert.assertEquals("dummyhost.com", address);
        Object state = Deencapsulation.getField(autoProxyCon, "state");
        Assert.assertEquals("New", state.toString());
    }

    @Test
    public void testResetValidIp(@Mocked NetworkUtils networkUtils)
    {
        // Once the host is reported as a valid IP, reset keeps the address unchanged but moves
        // state to IP.
        new Expectations()
        {{
                NetworkUtils.isValidIPAddress("dummyhost.com");
                result = true;
            }};

        autoProxyCon.reset();
        String address = Deencapsulation.getField(autoProxyCon, "address");
        Assert.assertEquals("dummyhost.com", address);
        Object state = Deencapsulation.getField(autoProxyCon, "state");
        Assert.assertEquals("IP", state.toString());
    }

    @Test
    public void TestGetNextAddressFromDnsCouldNotResolveHost()
            throws DnssecException, ParseException
    {
        // These recordings set no minTimes, so JMockit requires each lookup to happen at least
        // once. The method must therefore try NAPTR, then SRV, then A/AAAA.
        new Expectations()
        {{
                NetworkUtils.getNAPTRRecords("dummyhost.com");
                result = null;
                NetworkUtils.getSRVRecords("sip",
                        "TCP",
                        "dummyhost.com");
                result = null;
                // anyInt accepts whatever port the connection passes for the plain host lookup.
                NetworkUtils.getAandAAAARecords("dummyhost.com",
                        anyInt);
                result = null;
            }};

        // Invokes the private method by name. It returns false when no lookup stage yields an
        // address.
        boolean result = Deencapsulation.invoke(autoProxyCon,
                "getNextAddressFromDns");

        Assert.assertFalse(result);
    }

    @Test
    public void TestGetNextAddressFromDnsResolvedHost(
            @Mocked final InetSocketAddress inetSocketAddress1)
            throws DnssecException, ParseException
    {
        new Expectations()
        {{
                NetworkUtils.getNAPTRRecords("dummyhost.com");
                result = null;
                NetworkUtils.getSRVRecords("sip",
                        "TCP",
                        "dummyhost.com");
                result = null;
                NetworkUtils.getAandAAAARecords("dummyhost.com",
                        anyInt);
                // A single resolved address from the host lookup makes the method succeed with
                // state Hosts.
                result = new InetSocketAddress[] {inetSocketAddress1};
            }};

        boolean result = Deencapsulation.invoke(autoProxyCon,
                "getNextAddressFromDns");
        Object status = Deencapsulation.getField(autoProxyCon, "state");

        TestCase.assertTrue(result);
        Assert.assertEquals("Hosts", status.toString());
    }

    @Test
    public void TestGetNextAddressFromDnsHaveSrvResults(
            @Mocked final SRVRecord srvRecord,
            @Mocked final InetSocketAddress inetSocketAddress1)
            throws DnssecException, ParseException
    {
        new Expectations()
        {{
                NetworkUtils.getNAPTRRecords("dummyhost.com");
                result = null;
                NetworkUtils.getSRVRecords("sip",
                        "TCP",
                        "dummyhost.com");
                // One SRV record with target srvtarget and port 5050. The A/AAAA lookup is
                // recorded for exactly that target and port, so the connection must resolve the
                // SRV target rather than the original host.
                result = new SRVRecord[] {srvRecord};
                srvRecord.getTarget();
                result = "srvtarget";
                srvRecord.getPort();
                result = 5050;
                NetworkUtils.getAandAAAARecords("srvtarget",
                        5050);
                result = new InetSocketAddress[] {inetSocketAddress1};
            }};

        boolean result = Deencapsulation.invoke(autoProxyCon,
                "getNextAddressFromDns");
        Object status = Deencapsulation.getField(autoProxyCon, "state");

        TestCase.assertTrue(result);
        Assert.assertEquals("SrvHostIPs", status.toString());
    }

    @Test
    public void TestGetNextAddressFromDnsHaveNAPRecords(
            @Mocked final SRVRecord srvRecord,
            @Mocked final InetSocketAddress inetSocketAddress1)
            throws DnssecException, ParseException
    {
        // A single NAPTR row of four columns in which only the first three are set. The fourth
        // stays null.
        final String[][] napRecords = new String[1][4];
        napRecords[0][0] = "order";
        napRecords[0][1] = "service";
        napRecords[0][2] = "address";

        new Expectations()
        {{
                NetworkUtils.getNAPTRRecords("dummyhost.com");
                result = napRecords;
                // Uses the one-argument getSRVRecords overload with "address", the row's third
                // column. The SRV query therefore comes from the NAPTR record, not from the
                // service, protocol and domain triple used in the SRV-only test.
                NetworkUtils.getSRVRecords("address");
                result = new SRVRecord[] {srvRecord};
                srvRecord.getTarget();
                result = "srvtarget";
                srvRecord.getPort();
                result = 5050;
                NetworkUtils.getAandAAAARecords("srvtarget",
                        5050);
                result = new InetSocketAddress[] {inetSocketAddress1};
            }};

        boolean result = Deencapsulation.invoke(autoProxyCon,
                "getNextAddressFromDns");
        Object status = Deencapsulation.getField(autoProxyCon, "state");

        TestCase.assertTrue(result);
        Assert.assertEquals("NaptrSrvHostIPs", status.toString());
    }
}
