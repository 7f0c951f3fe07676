// Stand-in for the host server's API: the translated texts of a plugin, from a resource bundle.
package com.inet.classloader;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * The texts of a resource bundle. A text with arguments is a {@link MessageFormat} pattern.
 */
public class I18nMessages
{
    private final String bundleName;

    private final ClassLoader loader;

    /**
     * @param bundleName the full name of the resource bundle
     * @param loaderClass a class whose class loader finds the bundle
     */
    public I18nMessages( String bundleName, Class<?> loaderClass )
    {
        this.bundleName = bundleName;
        this.loader = loaderClass.getClassLoader();
    }

    /**
     * @param key the key of the text
     * @param args the values of the placeholders {0}, {1}, ...
     * @return the text in the default locale with the values filled in; the key itself if there is no such text
     */
    public String getMsg( String key, Object... args )
    {
        try
        {
            return MessageFormat.format( getBundle( Locale.getDefault() ).getString( key ), args );
        }
        catch( MissingResourceException e )
        {
            return key;
        }
    }

    /**
     * @param locale the locale
     * @return all texts of the bundle in this locale by their key, unformatted
     */
    public Map<String, String> getMessages( Locale locale )
    {
        ResourceBundle bundle = getBundle( locale );
        Map<String, String> messages = new TreeMap<>();
        for( String key : bundle.keySet() )
        {
            messages.put( key, bundle.getString( key ) );
        }
        return messages;
    }

    private ResourceBundle getBundle( Locale locale )
    {
        return ResourceBundle.getBundle( bundleName, locale, loader );
    }
}
