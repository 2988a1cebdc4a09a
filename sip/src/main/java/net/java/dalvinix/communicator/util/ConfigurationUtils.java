package net.java.dalvinix.communicator.util;

import org.jitsi.service.configuration.ConfigurationService;

/**
 * Reads the switches of the application from the configuration.
 */
public class ConfigurationUtils
{
    private static final String VOIP_ENABLED
        = "net.java.dalvinix.communicator.VOIP_ENABLED";
    private static final String PHONE_SERVICE_ENABLED
        = "net.java.dalvinix.communicator.PHONE_SERVICE_ENABLED";

    /**
     * @return whether calls may be made and received over VoIP
     */
    public static boolean isVoIPEnabled()
    {
        return getBoolean(VOIP_ENABLED);
    }

    /**
     * @return whether the phone service, and so the registration, is on
     */
    public static boolean isPhoneServiceEnabled()
    {
        return getBoolean(PHONE_SERVICE_ENABLED);
    }

    private static boolean getBoolean(String name)
    {
        ConfigurationService config = UtilActivator.getConfigurationService();
        return config == null || config.user().getBoolean(name, true);
    }
}
