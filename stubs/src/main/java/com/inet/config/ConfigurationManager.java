// Stand-in for the host server's API: holds the one configuration of the host, in <host.dataDir>/configuration.properties.
package com.inet.config;

import java.io.File;

/**
 * Gives access to the current {@link Configuration}. The host has one configuration, of the system scope, in the file
 * {@code configuration.properties} of the data folder (system property {@code host.dataDir}, default {@code data}). It
 * is loaded when it is first needed. The host runs neither in help center nor in recovery mode.
 */
public class ConfigurationManager
{
    private static final int SCOPE_SYSTEM = 1;

    private static final int SCOPE_TEMPORARY = 4;

    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    private Configuration current;

    /**
     * @return the manager
     */
    public static ConfigurationManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return the configuration in use, loaded on the first call
     */
    public synchronized Configuration getCurrent()
    {
        if( current == null )
        {
            current = new Configuration( "Default", SCOPE_SYSTEM, configFile() );
        }
        return current;
    }

    /**
     * Runs the migrator on the current configuration.
     *
     * @param migrator the migrator
     */
    public void addConfigurationMigrator( ConfigurationMigrator migrator )
    {
        migrator.migrate( getCurrent() );
    }

    /**
     * @return false, the host has no help center mode
     */
    public static boolean isHelpCenterMode()
    {
        return false;
    }

    /**
     * @return false, the host has no recovery mode
     */
    public static boolean isRecoveryMode()
    {
        return false;
    }

    /**
     * @param scope the scope
     * @return true if a configuration of this scope exists and its file can be written
     */
    public static boolean isWriteable( int scope )
    {
        if( scope != SCOPE_SYSTEM )
        {
            return false;
        }
        File file = configFile().getAbsoluteFile();
        while( !file.exists() && file.getParentFile() != null )
        {
            file = file.getParentFile();
        }
        return file.canWrite();
    }

    /**
     * @param scope the scope
     * @return the name of the scope
     */
    public static String getScopeName( int scope )
    {
        switch( scope )
        {
            case SCOPE_SYSTEM:
                return "System";
            case SCOPE_TEMPORARY:
                return "Temporary";
            default:
                return "Scope " + scope;
        }
    }

    private static File configFile()
    {
        return new File( System.getProperty( "host.dataDir", "data" ), "configuration.properties" );
    }
}
