package net.java.dalvinix.communicator.impl.protocol.sip;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.java.dalvinix.communicator.impl.netaddr.NetworkAddressManagerServiceImpl;
import net.java.dalvinix.communicator.impl.resources.ResourceManagementServiceImpl;
import net.java.dalvinix.communicator.impl.threading.ThreadingServiceImpl;
import net.java.dalvinix.communicator.impl.version.VersionServiceImpl;
import net.java.dalvinix.communicator.service.netaddr.NetworkAddressManagerService;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.threading.ThreadingService;
import net.java.dalvinix.communicator.service.version.VersionService;
import net.java.dalvinix.communicator.util.UtilActivator;

import org.apache.felix.framework.FrameworkFactory;
import org.jitsi.impl.configuration.ConfigurationServiceImpl;
import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.ResourceManagementService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * Starts the SIP provider in an embedded OSGi framework with the account of a
 * settings file, and takes the user's commands from standard input.
 * The settings file holds the account under "account." (USER_ID, PASSWORD,
 * SERVER_ADDRESS, SERVER_PORT, PROXY_ADDRESS, PROXY_PORT,
 * PREFERRED_TRANSPORT) and the configuration properties beside it.
 */
public class SipLauncher
{
    public static void main(String[] args)
        throws Exception
    {
        Properties settings = new Properties();
        try (FileReader in = new FileReader(args[0]))
        {
            settings.load(in);
        }
        Map<String, String> account = new HashMap<String, String>();
        for (String name : settings.stringPropertyNames())
        {
            if (name.startsWith("account."))
                account.put(name.substring(8), settings.getProperty(name));
            else if (name.startsWith("system."))
                System.setProperty(name.substring(7), settings.getProperty(name));
        }
        ConfigurationServiceImpl config = new ConfigurationServiceImpl();
        config.load(args[0]);

        Map<String, String> frameworkConfig = new HashMap<String, String>();
        frameworkConfig.put(Constants.FRAMEWORK_STORAGE,
            Files.createTempDirectory("felix").toString());
        frameworkConfig.put(Constants.FRAMEWORK_STORAGE_CLEAN,
            Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Framework framework = new FrameworkFactory().newFramework(frameworkConfig);
        framework.start();
        BundleContext context = framework.getBundleContext();
        context.registerService(ConfigurationService.class, config, null);
        context.registerService(ResourceManagementService.class,
            new ResourceManagementServiceImpl(), null);
        context.registerService(ThreadingService.class,
            new ThreadingServiceImpl(), null);
        context.registerService(NetworkAddressManagerService.class,
            new NetworkAddressManagerServiceImpl(), null);
        context.registerService(VersionService.class, new VersionServiceImpl(),
            null);
        new UtilActivator().start(context);
        new ProtocolProviderActivator().start(context);
        new SipActivator().start(context);

        String userID = account.get(AccountID.USER_ID);
        ProtocolProviderServiceSipImpl provider
            = new ProtocolProviderServiceSipImpl();
        provider.initialize(userID, new SipAccountID(userID, account,
            account.get(AccountID.SERVER_ADDRESS)));
        provider.addRegistrationStateChangeListener(evt -> System.out.println(
            "registration: " + evt.getNewState().getStateName()
                + ((evt.getReason() == null) ? "" : " (" + evt.getReason() + ")")));
        provider.register((realm, user) -> null);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
        {
            String[] command = line.trim().split("\\s+", 2);
            try
            {
                if (command[0].equals("register"))
                    provider.register((realm, user) -> null);
                else if (command[0].equals("unregister"))
                    provider.unregister();
                else if (command[0].equals("quit"))
                    break;
                else if (command[0].length() > 0)
                    System.out.println("commands: register, unregister, quit");
            }
            catch (Exception e)
            {
                System.out.println("failed: " + e.getMessage());
            }
        }

        if (provider.isRegistered())
        {
            provider.unregister();
            for (int i = 0; i < 50 && provider.getRegistrationState()
                    == RegistrationState.UNREGISTERING; i++)
                Thread.sleep(100);
        }
        provider.shutdown();
        framework.stop();
        System.exit(0);
    }
}
