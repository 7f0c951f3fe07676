/*
 * Restarts all server nodes, but only when the JVM was started with a numeric restart.exitcode
 * system property, which is checked once in the constructor. requireRestart records that a restart
 * is needed and logs the outcome, and restart itself calls NodeRestarter.restartAllServerNodes.
 * The port getters read the listener ports from the current configuration and fall back to values
 * derived from the application's default port.
 */
package com.inet.setupwizard.execution.serverrestart;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.internal.NodeRestarter;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.SetupWizardPlugin;

/**
 * A server restarter that can only restart if a numeric exit code was given with the system property
 * "restart.exitcode".
 */
public class ExitCodeServerRestarter implements ServerRestarter
{
    /**
     * Whether a restart was requested
     */
    private boolean restartRequested = false;

    /**
     * Whether this restarter is permitted to restart due to the given system properties
     */
    private boolean restartPossible = false;

    public ExitCodeServerRestarter()
    {
        try
        {
            // Only the parse matters; a missing property hands Integer.valueOf a null, which also
            // throws NumberFormatException, so restartPossible stays false.
            Integer.valueOf( System.getProperty( "restart.exitcode" ) );
            restartPossible = true;
        }
        catch( NumberFormatException e )
        {
            SetupWizardPlugin.LOGGER.info( "[Restart] Cannot automatically restart because no EXITCODE was given: "
                + System.getProperty( "restart.exitcode" ) );
        }
    }

    @Override
    public boolean canRestart()
    {
        return restartPossible;
    }

    @Override
    public void restart()
    {
        // Does not look at restartRequested: when restartPossible is true, a call restarts the
        // nodes whether or not a restart was required.
        if( !restartPossible )
        {
            return;
        }
        NodeRestarter.restartAllServerNodes();
    }

    @Override
    public void requireRestart( boolean restart )
    {
        if( !restart )
        {
            SetupWizardPlugin.LOGGER.info( "[Restart] No Server-restart is required." );
            return;
        }
        // Recorded before the possibility check, so isRestartRequired is true even when this
        // restarter cannot perform the restart.
        restartRequested = true;

        if( !restartPossible )
        {
            SetupWizardPlugin.LOGGER.error( "[Restart] Cannot restart the server" );
            return;
        }
        int port = getRestartPort();
        SetupWizardPlugin.LOGGER.status( String.format( "[Restart] Restarting the server on port %d", Integer.valueOf( port ) ) );
    }

    @Override
    public boolean isRestartRequired()
    {
        return restartRequested;
    }

    @Override
    public boolean isRestartNotRequired()
    {
        return !restartRequested;
    }

    @Override
    public int getRestartPort()
    {
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        String port = configuration.get( ConfigKey.LISTENER_PORT.getKey() );
        // A missing or empty port falls back to the application's default port; a non-numeric
        // value makes parseInt throw NumberFormatException out of this method.
        if( port == null || port.isEmpty() )
        {
            SetupWizardPlugin.LOGGER.warn( "There is no port in the current confuguration " + ConfigurationManager.getScopeName(configuration.getScope()) + "/" + configuration.getName() );
            ApplicationDescription description = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
            return description.getDefaultPort();
        }
        else
        {
            return Integer.parseInt( port );
        }
    }

    @Override
    public int getSslRestartPort()
    {
        int port = -1;
        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        String sslPort = configuration.get( ConfigKey.LISTENER_SSL_PORT.getKey() );
        if( sslPort == null || sslPort.isEmpty() )
        {
            SetupWizardPlugin.LOGGER
                    .warn( "There is no https port in the current configuration " + ConfigurationManager.getScopeName( configuration.getScope() ) + "/" + configuration.getName() );
            ApplicationDescription description = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
            // Keeps the thousands of the default port and replaces the rest with 443: 9000 gives 9
            // and then 9443, and 8080 gives 8 and then 8443.
            port = description.getDefaultPort() / 1000;
            port = 1000 * port + 443;
        }
        else
        {
            port = Integer.parseInt( sslPort );
        }
        return port;
    }
}
