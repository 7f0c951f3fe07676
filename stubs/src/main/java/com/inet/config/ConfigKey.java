// Stand-in for the host server's API: the keys of the configuration with their defaults and value types.
package com.inet.config;

import com.inet.lib.json.Json;
import com.inet.shared.utils.Version;

import java.util.Map;

/**
 * A key of the {@link Configuration} with its default value and the type that its text is read as.
 */
public class ConfigKey
{
    /**
     * The folder of the persistence; not set means the folder "persistence" in the data folder.
     */
    public static final ConfigKey APP_DATA_PATH = new ConfigKey( "appDataPath", null, String.class );

    /**
     * The HTTP port that the server listens on; the default is the port the host was started with.
     */
    public static final ConfigKey LISTENER_PORT = new ConfigKey( "listenerPort", System.getProperty( "host.port", "8080" ), Integer.class );

    /**
     * Whether the server listens for plain and/or secure connections.
     */
    public static final ConfigKey LISTENER_CONNECTION_TYPE = new ConfigKey( "listenerConnectionType", null, String.class );

    /**
     * The HTTPS port that the server listens on.
     */
    public static final ConfigKey LISTENER_SSL_PORT = new ConfigKey( "listenerSslPort", null, Integer.class );

    /**
     * The file of the server's certificate.
     */
    public static final ConfigKey LISTENER_SSL_CERTIFICATE = new ConfigKey( "listenerSslCertificate", null, String.class );

    /**
     * The file of the certificate's private key.
     */
    public static final ConfigKey LISTENER_SSL_PRIVATEKEY = new ConfigKey( "listenerSslPrivateKey", null, String.class );

    /**
     * The log file of the server.
     */
    public static final ConfigKey LOG_FILE = new ConfigKey( "logFile", null, String.class );

    /**
     * The URL under which users reach the server; the default is the address the host serves on.
     */
    public static final ConfigKey SERVER_URL = new ConfigKey( "serverURL", "http://127.0.0.1:" + System.getProperty( "host.port", "8080" ) + "/", String.class );

    /**
     * JSON map of the plugin ids to their activation state.
     */
    public static final ConfigKey PLUGINS_ACTIVATED = new ConfigKey( "pluginsActivated", null, Map.class );

    /**
     * JSON of the proxy that the setup has set up.
     */
    public static final ConfigKey SETUP_PROXY_METADATA = new ConfigKey( "setupProxyMetaData", null, String.class );

    /**
     * JSON map of the plugin ids to the version that the setup migrated last.
     */
    public static final ConfigKey SETUP_LAST_MIGRATED_PLUGIN_VERSIONS = new ConfigKey( "setupLastMigratedPluginVersions", null, Map.class );

    /**
     * The login name of the guest account.
     */
    public static final ConfigKey PERMISSION_GUEST_USERNAME = new ConfigKey( "permissionGuestUsername", "guest", String.class );

    /**
     * The license keys of the server, separated by commas.
     */
    public static final ConfigKey LICENSEKEY = new ConfigKey( "licenseKey", "", String.class );

    private final String key;

    private final String defaultValue;

    private final Class<?> type;

    /**
     * @param key the name in the configuration
     * @param defaultValue the value if none is set, can be null
     * @param type the type that the value is read as: String, Integer, Version or a type that is read from JSON
     */
    public ConfigKey( String key, String defaultValue, Class<?> type )
    {
        this.key = key;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    /**
     * @return the name in the configuration
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the value if none is set, can be null
     */
    public String getDefault()
    {
        return defaultValue;
    }

    /**
     * @param <T> the type of the value
     * @return the value of the current configuration, or the default, read as the key's type; null if neither is set
     * @throws RuntimeException if the value can't be read as the key's type, see {@link #convert(String)}
     */
    @SuppressWarnings( "unchecked" )
    public <T> T getCurrent()
    {
        String value = ConfigurationManager.getInstance().getCurrent().get( key, defaultValue );
        return value == null ? null : (T)convert( value );
    }

    /**
     * @param value the text of the value
     * @return the value as the key's type
     * @throws IllegalArgumentException if the text is no number or version of the key's type
     * @throws com.inet.lib.json.JsonException if the text is no JSON of the key's type
     */
    Object convert( String value )
    {
        if( type == String.class )
        {
            return value;
        }
        if( type == Integer.class )
        {
            return Integer.valueOf( value.trim() );
        }
        if( type == Version.class )
        {
            return new Version( value );
        }
        return new Json().fromJson( value, type );
    }
}
