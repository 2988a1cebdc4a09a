package net.java.dalvinix.communicator.service.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Identifies an account of a protocol provider by its user ID, its server
 * and its properties.
 */
public class AccountID
{
    /** The property key of the user ID. */
    public static final String USER_ID = "USER_ID";
    /** The property key of the password. */
    public static final String PASSWORD = "PASSWORD";
    /** The property key of the server address. */
    public static final String SERVER_ADDRESS = "SERVER_ADDRESS";
    /** The property key of the server port. */
    public static final String SERVER_PORT = "SERVER_PORT";
    /** The property key of the display name. */
    public static final String DISPLAY_NAME = "DISPLAY_NAME";

    private final String userID;
    private final String serverAddress;
    protected final Map<String, String> accountProperties;

    protected AccountID(String userID, Map<String, String> accountProperties,
                        String serverAddress)
    {
        this.userID = userID;
        this.serverAddress = serverAddress;
        this.accountProperties = new HashMap<String, String>(accountProperties);
    }

    public String getService()
    {
        return serverAddress;
    }

    public String getAccountPropertyString(String key)
    {
        return accountProperties.get(key);
    }

    public int getAccountPropertyInt(String key, int defaultValue)
    {
        String value = getAccountPropertyString(key);
        return (value == null || value.length() == 0)
            ? defaultValue : Integer.parseInt(value.trim());
    }

    public boolean getAccountPropertyBoolean(String key, boolean defaultValue)
    {
        String value = getAccountPropertyString(key);
        return (value == null) ? defaultValue : Boolean.parseBoolean(value);
    }

    public void putAccountProperty(String key, String value)
    {
        accountProperties.put(key, value);
    }

    /**
     * @return the display name of the account, else its user ID
     */
    public String getDisplayName()
    {
        String name = getAccountPropertyString(DISPLAY_NAME);
        return (name == null || name.length() == 0) ? userID : name;
    }

    public String toString()
    {
        return userID + "@" + serverAddress;
    }
}
