/*
 * Decides once, at construction, whether a restart is possible: the system property
 * "restart.exitcode" must parse as an integer. markRestartRequired records the need and logs the
 * outcome, restartServer delegates to ConfigStructure.restartServer only when supported, and
 * getPort and getSslPort read the listener ports from the current configuration, falling back to
 * the application's default port.
 */
package com.inet.setupwizard.execution.serverrestart;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.SetupWizardPlugin;

/**
 * Restarts the server if the system property "restart.exitcode" holds a number.
 */
public class ExitCodeServerRestarter implements ServerRestarter {

    private boolean restartRequired = false;

    private boolean restartSupported = false;

    public ExitCodeServerRestarter() {
        try{
            // Only parsing success matters; the value itself is discarded. A missing property
            // makes Integer.valueOf throw NumberFormatException too, so restart stays unsupported.
            Integer.valueOf(System.getProperty("restart.exitcode"));
            restartSupported = true;
        }catch(NumberFormatException ex){
            SetupWizardPlugin.LOGGER.info( "[Restart] Cannot automatically restart because no EXITCODE was given: " + System.getProperty("restart.exitcode"));
        }
    }

    @Override
    public boolean canRestart() {
        return restartSupported;
    }

    @Override
    public void restartServer() {
        if(!restartSupported){
            // restart not supported
            return;
        }

        try{
            ConfigStructure.restartServer();
        } catch(Throwable e){
            // Failures are logged and not rethrown, so the caller continues as if the restart had
            // been requested.
            SetupWizardPlugin.LOGGER.error( e );
        }
    }

    @Override
    public void markRestartRequired(boolean restartRequired){
        // A false argument only logs; it never clears a restart need set by an earlier call.
        if(!restartRequired){
            SetupWizardPlugin.LOGGER.info( "[Restart] No Server-restart is required." );
            return;
        }

        this.restartRequired = true;

        if(!restartSupported){
            SetupWizardPlugin.LOGGER.error( "[Restart] Cannot restart the server" );
            return;
        }
        SetupWizardPlugin.LOGGER.status( String.format( "[Restart] Restarting the server on port %d", getPort() ) );
    }

    @Override
    public boolean isRestartRequired() {
        return restartRequired;
    }

    @Override
    public boolean isNoRestartNeeded(){
        return !restartRequired;
    }

    /**
     * Fetch using property ConfigKey.LISTENER_PORT.getKey() in the current configuration. If the key is
     * not set or the value is empty use the default port of the application description.
     */
    @Override
    public int getPort() {
        int nUsedPort;
        String usedPort = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.LISTENER_PORT.getKey() );
        if( usedPort == null || usedPort.isEmpty() )
        {
            Configuration config = ConfigurationManager.getInstance().getCurrent();
            SetupWizardPlugin.LOGGER.warn( String.format( "There is no port in the current confuguration %s/%s", ConfigurationManager.getScopeName( config.getScope() ),
                    config.getName() ) );
            nUsedPort = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getDefaultPort();
        }
        else
        {
            // A non-numeric configured value makes Integer.parseInt throw NumberFormatException to
            // the caller.
            nUsedPort = Integer.parseInt( usedPort );
        }

        return nUsedPort;
    }

    /**
     * Fetch using property ConfigKey.LISTENER_SSL_PORT.getKey() in the current configuration. If the key is
     * not set or the value is empty use the default port of the application description with its last
     * 3 digits replaced by 443.
     */
    @Override
    public int getSslPort()
    {
        int nUsedPort;
        String usedPort = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.LISTENER_SSL_PORT.getKey() );
        if( usedPort == null || usedPort.isEmpty() )
        {
            Configuration config = ConfigurationManager.getInstance().getCurrent();
            SetupWizardPlugin.LOGGER.warn( String.format( "There is no https port in the current configuration %s/%s", ConfigurationManager.getScopeName( config.getScope() ),
                    config.getName() ) );
            nUsedPort = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getDefaultPort();
            // Keeps the thousands and replaces the rest with 443. For example, a default port of
            // 9000 gives 9000 / 1000 * 1000 + 443 = 9443, and 11097 gives 11443.
            nUsedPort = nUsedPort / 1000 * 1000 + 443;
        }
        else
        {
            nUsedPort = Integer.parseInt( usedPort );
        }
        return nUsedPort;
    }
}
