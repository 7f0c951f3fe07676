// Stand-in for the host server's API: the plug-in manager, a typed registry of extensions in registration order. The
// loaded plug-ins are the core and the ids of the setting host.plugins; further installed ones come from
// host.availablePlugins; every loaded plug-in has the version of the setting host.version.
package com.inet.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Keeps the extensions that the plug-ins register and tells which plug-ins are loaded. The settings are Java system
 * properties: host.plugins and host.availablePlugins (comma separated ids), host.version (default 26.10.199) and
 * host.port (default 8080, the port of the start URL).
 * <p>
 * There is one instance per start: {@link #reset()} replaces it, so that a host or a test can start again in the same
 * process.
 */
public class ServerPluginManager
{
    private static final String CORE_PLUGIN_ID = "inetcore";

    private static ServerPluginManager instance = new ServerPluginManager();

    private final Map<Class<?>, List<Object>> extensions = new HashMap<>();

    /**
     * @return the plug-in manager of the current start
     */
    public static synchronized ServerPluginManager getInstance()
    {
        return instance;
    }

    /**
     * Replaces the plug-in manager with a new one that holds no extensions, for the next start.
     */
    public static synchronized void reset()
    {
        instance = new ServerPluginManager();
    }

    /**
     * Registers an extension of the given type.
     *
     * @param type the type under which it is found
     * @param extension the extension
     * @param <T> the type
     */
    public synchronized <T> void register( Class<T> type, T extension )
    {
        extensions.computeIfAbsent( type, key -> new ArrayList<>() ).add( extension );
    }

    /**
     * @param type the type of the extensions
     * @param <T> the type
     * @return the extensions registered under the type, in registration order
     */
    public synchronized <T> List<T> get( Class<T> type )
    {
        List<T> result = new ArrayList<>();
        for( Object extension : extensions.getOrDefault( type, List.of() ) )
        {
            result.add( type.cast( extension ) );
        }
        return result;
    }

    /**
     * @param type the type of the extension
     * @param <T> the type
     * @return the first extension registered under the type, or null if there is none
     */
    public <T> T getSingleInstance( Class<T> type )
    {
        List<T> list = get( type );
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * @param id the plug-in id
     * @return true if the plug-in is loaded
     */
    public boolean isPluginLoaded( String id )
    {
        return Arrays.asList( getLoadedPlugins() ).contains( id );
    }

    /**
     * Runs the work that the supplier creates, if the plug-in is loaded. The supplier is not called otherwise, so the
     * work's classes are only loaded with the plug-in.
     *
     * @param id the plug-in id
     * @param work creates the work
     */
    public void runIfPluginLoaded( String id, Supplier<Executable> work )
    {
        if( isPluginLoaded( id ) )
        {
            work.get().execute();
        }
    }

    /**
     * @return the ids of the loaded plug-ins: the core and those of the setting host.plugins
     */
    public String[] getLoadedPlugins()
    {
        Set<String> ids = new LinkedHashSet<>();
        ids.add( CORE_PLUGIN_ID );
        ids.addAll( ids( "host.plugins" ) );
        return ids.toArray( new String[0] );
    }

    /**
     * @return the ids of the installed plug-ins: the loaded ones and those of the setting host.availablePlugins
     */
    public String[] getAvailablePlugins()
    {
        Set<String> ids = new LinkedHashSet<>( Arrays.asList( getLoadedPlugins() ) );
        ids.addAll( ids( "host.availablePlugins" ) );
        return ids.toArray( new String[0] );
    }

    /**
     * @param id the plug-in id
     * @return the description of the loaded plug-in, or null if it is not loaded
     */
    public PluginDescription getPluginDescription( String id )
    {
        return isPluginLoaded( id ) ? new PluginDescription( System.getProperty( "host.version", "26.10.199" ) ) : null;
    }

    /**
     * @return the id of the core plug-in, which holds the classes that no plug-in's class loader loads
     */
    public String getCorePluginId()
    {
        return CORE_PLUGIN_ID;
    }

    /**
     * @return the properties the host was started with: "UrlString" is the URL it listens on
     */
    public Properties getStartProperties()
    {
        Properties properties = new Properties();
        properties.setProperty( "UrlString", "http://127.0.0.1:" + System.getProperty( "host.port", "8080" ) + "/" );
        return properties;
    }

    private static List<String> ids( String setting )
    {
        List<String> ids = new ArrayList<>();
        for( String id : System.getProperty( setting, "" ).split( "," ) )
        {
            if( !id.trim().isEmpty() )
            {
                ids.add( id.trim() );
            }
        }
        return ids;
    }
}
