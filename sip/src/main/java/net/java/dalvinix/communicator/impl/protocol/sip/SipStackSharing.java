/*
 * Runs one JAIN-SIP stack for all SIP protocol providers and routes its events to them. The
 * constructor reads the address, port and transports from the global configuration and opens one
 * listening point per transport. It joins all of them on a single JAIN-SIP provider, then starts
 * the stack with this class as its listener. Providers join and leave through addSipListener and
 * removeSipListener, and removing the last one stops the stack. Each event goes to the provider
 * whose user name matches the user of a SIP URI in the To or From header or the dialog's local
 * party, and otherwise to the first provider added.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;

import org.apache.log4j.Logger;
import org.jitsi.service.configuration.ScopedConfigurationService;

/**
 * The one JAIN-SIP stack that all SIP protocol providers share. It listens on
 * this machine's address, on the port and transports of the configuration,
 * and hands each event to the provider it belongs to.
 */
public class SipStackSharing
    implements SipListener
{
    private static final Logger logger = Logger.getLogger(SipStackSharing.class);

    private static final String PREFIX
        = "net.java.dalvinix.communicator.impl.protocol.sip.";
    /** The property of the address to listen on. */
    public static final String SIP_ADDRESS = PREFIX + "SIP_ADDRESS";
    /** The property of the port to listen on. */
    public static final String SIP_PORT = PREFIX + "SIP_PORT";
    /** The property of the transports to listen on, comma separated. */
    public static final String SIP_TRANSPORTS = PREFIX + "SIP_TRANSPORTS";

    /**
     * The providers that events are routed to. The list is copy-on-write, so the stack's event
     * threads can iterate it while providers are added or removed.
     */
    private final List<ProtocolProviderServiceSipImpl> listeners
        = new CopyOnWriteArrayList<ProtocolProviderServiceSipImpl>();

    private final SipStack stack;
    private final SipProvider jainSipProvider;

    public SipStackSharing()
        throws Exception
    {
        ScopedConfigurationService config
            = SipActivator.getConfigurationService().global();
        String address = config.getString(SIP_ADDRESS, "0.0.0.0");
        int port = config.getInt(SIP_PORT, ListeningPoint.PORT_5060);

        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "SipStackSharing");
        SipFactory factory = SipFactory.getInstance();
        // The gov.nist path name selects the NIST implementation of JAIN-SIP.
        factory.setPathName("gov.nist");
        stack = factory.createSipStack(properties);

        SipProvider provider = null;
        // With the default "UDP,TCP", the UDP listening point creates the JAIN-SIP provider and
        // the TCP one is added to it, so both transports share one provider and one port.
        for (String transport
                : config.getString(SIP_TRANSPORTS, "UDP,TCP").split(","))
        {
            ListeningPoint lp
                = stack.createListeningPoint(address, port, transport.trim());
            if (provider == null)
                provider = stack.createSipProvider(lp);
            else
                provider.addListeningPoint(lp);
        }
        jainSipProvider = provider;
        // The listener is attached before the stack starts, so no event is delivered before this
        // class can route it.
        jainSipProvider.addSipListener(this);
        stack.start();
        logger.info("SIP stack listening on " + address + ":" + port);
    }

    public SipProvider getJainSipProvider()
    {
        return jainSipProvider;
    }

    /**
     * @return the port that the stack listens on for the transport
     */
    public int getLocalPort(String transport)
    {
        ListeningPoint lp = jainSipProvider.getListeningPoint(transport);
        // When the transport has no listening point, the port of the first listening point is
        // returned. The constructor opens every point on the same port, so this is the same
        // number.
        return (lp == null)
            ? jainSipProvider.getListeningPoints()[0].getPort() : lp.getPort();
    }

    public void addSipListener(ProtocolProviderServiceSipImpl listener)
    {
        listeners.add(listener);
    }

    /**
     * Removes the provider, and stops the stack when none is left.
     *
     * @return whether the stack stopped
     */
    public boolean removeSipListener(ProtocolProviderServiceSipImpl listener)
    {
        listeners.remove(listener);
        if (!listeners.isEmpty())
            return false;
        // Nothing in this class starts the stack again after this.
        stack.stop();
        return true;
    }

    /**
     * @return the provider whose account has the user of the URI, else the
     * first provider
     */
    private ProtocolProviderServiceSipImpl findProvider(URI uri)
    {
        // Only a SIP URI carries a user to match. For example, a request to sip:bob@host with no
        // provider named bob goes to the first provider added.
        if (uri instanceof SipURI)
        {
            String user = ((SipURI) uri).getUser();
            for (ProtocolProviderServiceSipImpl provider : listeners)
                if (user != null && user.equals(provider.getUserName()))
                    return provider;
        }
        return listeners.isEmpty() ? null : listeners.get(0);
    }

    private ProtocolProviderServiceSipImpl findProvider(Transaction transaction)
    {
        Request request = transaction.getRequest();
        // A client transaction is a request we sent, so our account is in From. A server
        // transaction is a request we received, so our account is in To.
        return findProvider((transaction instanceof ClientTransaction)
            ? ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI()
            : ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI());
    }

    public void processRequest(RequestEvent event)
    {
        Request request = event.getRequest();
        // An incoming request is addressed to our account, which is in its To header.
        ProtocolProviderServiceSipImpl provider = findProvider(
            ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI());
        if (provider != null)
            provider.processRequest(event);
    }

    public void processResponse(ResponseEvent event)
    {
        // A response answers a request we sent, so our account is in its From header.
        ProtocolProviderServiceSipImpl provider = findProvider(
            ((FromHeader) event.getResponse().getHeader(FromHeader.NAME))
                .getAddress().getURI());
        if (provider != null)
            provider.processResponse(event);
    }

    public void processTimeout(TimeoutEvent event)
    {
        Transaction transaction = event.isServerTransaction()
            ? event.getServerTransaction() : event.getClientTransaction();
        ProtocolProviderServiceSipImpl provider = findProvider(transaction);
        if (provider != null)
            provider.processTimeout(event);
    }

    public void processIOException(IOExceptionEvent event)
    {
        // An I/O failure carries no URI to match, so every provider is told.
        for (ProtocolProviderServiceSipImpl provider : listeners)
            provider.processIOException(event);
    }

    /**
     * Terminated transactions are not passed on to any provider.
     */
    public void processTransactionTerminated(TransactionTerminatedEvent event)
    {
    }

    public void processDialogTerminated(DialogTerminatedEvent event)
    {
        // The local party of the dialog is our own side, so it names our account.
        ProtocolProviderServiceSipImpl provider
            = findProvider(event.getDialog().getLocalParty().getURI());
        if (provider != null)
            provider.processDialogTerminated(event);
    }
}
