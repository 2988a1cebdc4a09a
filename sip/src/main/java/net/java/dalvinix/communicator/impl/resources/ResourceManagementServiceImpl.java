/*
 * Maps string keys to text from one resource bundle, loaded once when the object is constructed; a
 * key the bundle lacks comes back unchanged.
 */
package net.java.dalvinix.communicator.impl.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jitsi.service.resources.ResourceManagementService;

/**
 * Reads the strings of the application from the resources/languages bundle.
 */
public class ResourceManagementServiceImpl
    implements ResourceManagementService
{
    private final ResourceBundle bundle
        = ResourceBundle.getBundle("resources.languages.resources");

    public String getI18NString(String key)
    {
        try
        {
            return bundle.getString(key);
        }
        catch (MissingResourceException e)
        {
            // With no entry, getI18NString("menu.quit") returns "menu.quit" instead of throwing,
            // so the screen shows the key itself.
            return key;
        }
    }
}
