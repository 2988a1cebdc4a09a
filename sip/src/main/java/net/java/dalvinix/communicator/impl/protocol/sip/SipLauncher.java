/*
 * Runs the SIP provider inside an embedded Felix framework from the command line. Settings come
 * from the file named by the first argument, then name=value arguments override them. They are
 * split into account properties and system properties and loaded whole into a configuration
 * service. The service implementations are registered and the activators started before the
 * provider is created, because the provider reaches them through SipActivator's stored context.
 * Listeners print registration, call peer and presence events. Each line of standard input is then
 * run as a command against the current call peers until quit or end of input, after which the
 * launcher unregisters and shuts everything down.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.java.dalvinix.communicator.impl.contactlist.ContactListActivator;
import net.java.dalvinix.communicator.impl.netaddr.NetworkAddressManagerServiceImpl;
import net.java.dalvinix.communicator.impl.phonenumberutils.PhoneNumberUtilsServiceImpl;
import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.impl.version.VersionServiceImpl;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.CallPeerState;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationSetPresence;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.media.ProtocolMediaActivator;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.version.VersionService;
import net.java.dalvinix.communicator.util.ServiceUtils;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.felix.framework.FrameworkFactory;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.impl.neomedia.MediaServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.neomedia.MediaService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts the SIP provider in an embedded OSGi framework with the account of a
 * settings file, and takes the user's commands from standard input.
 * The settings file, then name=value arguments, hold the account under "account." (USER_ID, PASSWORD,
 * SERVER_ADDRESS, SERVER_PORT, PROXY_ADDRESS, PROXY_PORT,
 * PREFERRED_TRANSPORT) and the configuration properties beside it.
 */
public class SipLauncher
{
    /** The statuses that the status command takes. */
    private static final Map<String, String> STATUSES = new LinkedHashMap<>();

    /**
     * LinkedHashMap keeps insertion order, so the help text lists the statuses as
     * online|away|busy|on-the-phone|offline.
     */
    static
    {
        STATUSES.put("online", SipStatusEnum.ONLINE);
        STATUSES.put("away", SipStatusEnum.AWAY);
        STATUSES.put("busy", SipStatusEnum.BUSY);
        STATUSES.put("on-the-phone", SipStatusEnum.ON_THE_PHONE);
        STATUSES.put("offline", SipStatusEnum.OFFLINE);
    }

    public static void main(String[] args)
        throws Exception
    {
        Properties settings = new Properties();
        // args[0] must name a readable file; without it the launcher fails here before anything
        // starts.
        try (FileReader in = new FileReader(args[0]))
        {
            settings.load(in);
        }
        // Settings after the file name replace those of the file.
        for (int i = 1; i < args.length; i++)
            settings.setProperty(args[i].substring(0, args[i].indexOf('=')),
                args[i].substring(args[i].indexOf('=') + 1));
        // Prefixes are stripped by length: "account.SERVER_PORT" becomes "SERVER_PORT" (8
        // characters removed) in the account map, and "system.x" sets the Java system property "x"
        // (7 removed). Other keys reach only the configuration.
        Map<String, String> account = new HashMap<String, String>();
        for (String name : settings.stringPropertyNames())
        {
            if (name.startsWith("account."))
                account.put(name.substring(8), settings.getProperty(name));
            else if (name.startsWith("system."))
                System.setProperty(name.substring(7), settings.getProperty(name));
        }
        // The configuration receives every setting, the account. and system. keys included.
        ConfigurationServiceImpl config = new ConfigurationServiceImpl();
        config.load(settings);

        Map<String, String> frameworkConfig = new HashMap<String, String>();
        // A new temporary directory each run, cleaned on first init, so no bundle state is kept
        // from an earlier run.
        frameworkConfig.put(Constants.FRAMEWORK_STORAGE,
            Files.createTempDirectory("felix").toString());
        frameworkConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN,
            Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = new FrameworkFactory().newFramework(frameworkConfig);
        framework.start();
        BundleContext context = framework.getBundleContext();
        // Registered with no properties, before the activators and the provider, so that their
        // lookups through this context can find them.
        context.registerService(ConfigurationService.class, config, null);
        context.registerService(ResourceManagementService.class,
            new ResourceManagementServiceImpl(), null);
        context.registerService(ThreadingService.class,
            new ThreadingServiceImpl(), null);
        context.registerService(NetworkAddressManagerService.class,
            new NetworkAddressManagerServiceImpl(), null);
        context.registerService(VersionService.class, new VersionServiceImpl(),
            null);
        context.registerService(MediaService.class, new MediaServiceImpl(), null);
        context.registerService(PhoneNumberUtilsService.class,
            new PhoneNumberUtilsServiceImpl(), null);
        // The activators are started by hand with the framework's own context, not installed as
        // bundles; SipActivator keeps this context for the provider's static getters.
        new UtilActivator().start(context);
        new ProtocolProviderActivator().start(context);
        new ProtocolMediaActivator().start(context);
        new SipActivator().start(context);
        new ContactListActivator().start(context);

        // The key is the one read from "account.USER_ID", with its prefix stripped above.
        String userID = account.get(AccountID.USER_ID);
        ProtocolProviderServiceSipImpl provider
            = new ProtocolProviderServiceSipImpl();
        // The account ID gets the whole account map, so proxy, port and transport settings travel
        // with it.
        provider.initialize(userID, new SipAccountID(userID, account,
            account.get(AccountID.SERVER_ADDRESS)));
        // Prints the new state, with the reason in parentheses only when one is given.
        provider.addRegistrationStateChangeListener(evt -> System.out.println(
            "registration: " + evt.getNewState().getStateName()
                + ((evt.getReason() == null) ? "" : " (" + evt.getReason() + ")")));
        OperationSetBasicTelephonySipImpl telephony
            = provider.getOperationSet(OperationSetBasicTelephonySipImpl.class);
        // The contact is looked up only for an incoming call, so other state changes print just
        // the peer address and state.
        telephony.addCallPeerListener(evt -> {
            CallPeerSipImpl peer = (CallPeerSipImpl) evt.getSource();
            Contact contact = (evt.getNewState() == CallPeerState.INCOMING_CALL)
                ? peer.getContact() : null;
            System.out.println("call peer " + peer.getAddress() + ": "
                + evt.getNewState().getStateString()
                + ((evt.getReason() == null) ? "" : " (" + evt.getReason() + ")")
                + ((contact == null) ? "" : " from contact "
                    + contact.getDisplayName()));
        });
        // Fetched by the presence interface and cast to the SIP implementation, whose listener
        // methods are used below.
        OperationSetPresenceSipImpl presence = (OperationSetPresenceSipImpl)
            provider.getOperationSet(OperationSetPresence.class);
        presence.addProviderPresenceStatusListener(evt -> System.out.println(
            "our status: " + evt.getNewStatus()));
        presence.addContactPresenceStatusListener(evt -> System.out.println(
            "contact " + evt.getSourceContact().getAddress() + ": "
                + evt.getNewStatus()));
        MetaContactListService contactList
            = ServiceUtils.getService(context, MetaContactListService.class);
        // Registers once at start; the authority lambda answers every credential request with
        // null.
        provider.register((realm, user) -> null);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Ends at end of input (readLine returns null) or on quit.
        for (String line; (line = in.readLine()) != null; )
        {
            // Splits into at most two parts: "call sip:bob@host" gives "call" and "sip:bob@host".
            // A blank line gives the single element "", which the empty case ignores.
            String[] command = line.trim().split("\\s+", 2);
            try
            {
                String arg = (command.length > 1) ? command[1] : null;
                // Rebuilt for each command from all active calls, in iteration order. answer,
                // hangup, hold and unhold act on the first peer, and transfer on the first two.
                // With no peers, get(0) throws and the catch below prints the failure.
                List<CallPeerSipImpl> peers = new ArrayList<CallPeerSipImpl>();
                for (Iterator<CallSipImpl> calls = telephony.getActiveCalls();
                        calls.hasNext(); )
                    calls.next().getCallPeers().forEachRemaining(peers::add);
                switch (command[0])
                {
                case "register": provider.register((realm, user) -> null); break;
                case "unregister": provider.unregister(); break;
                case "call": telephony.createCall(arg, null, null); break;
                case "answer": peers.get(0).answer(); break;
                case "hangup": telephony.hangupCallPeer(peers.get(0)); break;
                case "hold": telephony.putOnHold(peers.get(0)); break;
                case "unhold": telephony.putOffHold(peers.get(0)); break;
                // Needs at least two peers across the active calls; with fewer, get(1) throws and
                // is reported as failed.
                case "transfer": telephony.transfer(peers.get(0), peers.get(1)); break;
                case "park":
                    // arg is the park orbit; the callback prints the status code and reason phrase
                    // of the response.
                    telephony.parkCall(peers.get(0), arg, response -> System.out
                        .println("park: " + response.getStatusCode() + " "
                            + response.getReasonPhrase()));
                    break;
                case "status":
                    // "away back soon" gives the status "away" and the message "back soon".
                    // Without an argument, arg is null and the split throws. An unknown name makes
                    // STATUSES.get return null, which is passed on to getStatus.
                    String[] status = arg.split("\\s+", 2);
                    presence.publishPresenceStatus(provider.getSipStatusEnum()
                        .getStatus(STATUSES.get(status[0])),
                        (status.length > 1) ? status[1] : null);
                    break;
                case "add":
                    // The new meta contact goes in the root group, with arg as its address.
                    contactList.createMetaContact(provider, contactList.getRoot(),
                        arg);
                    break;
                // Breaks out of the switch only; the check after it ends the loop.
                case "quit": break;
                case "": break;
                // Any other word prints the usage, with the status names taken from STATUSES.
                default:
                    System.out.println("commands: register, unregister, "
                        + "call <uri>, answer, hangup, hold, unhold, transfer, "
                        + "park <orbit>, status <" + String.join("|",
                            STATUSES.keySet()) + "> [message], add <uri>, quit");
                }
                if (command[0].equals("quit"))
                    break;
            }
            catch (Exception e)
            {
                // Any failure of a command is printed and the loop goes on to the next line.
                System.out.println("failed: " + e);
            }
        }
        // Calls are shut down before unregistering and before the provider shuts down.
        telephony.shutdown();

        if (provider.isRegistered())
        {
            provider.unregister();
            // Waits at most 50 × 100 ms = 5 s for the unregistration to finish, stopping early
            // once the state leaves UNREGISTERING.
            for (int i = 0; i < 50 && provider.getRegistrationState()
                    == RegistrationState.UNREGISTERING; i++)
                Thread.sleep(100);
        }
        provider.shutdown();
        framework.stop();
        // Ends the JVM even if threads started by the framework or the SIP stack are still
        // running.
        System.exit(0);
    }
}
