/*
 * Restarter used when a server restart cannot be done: it only records and logs whether a restart
 * would be needed. It reports port 0 and SSL port -1, and isNoRestartNeeded returns false even
 * when no restart was marked.
 */
package com.inet.setupwizard.execution.serverrestart;

import com.inet.setupwizard.SetupWizardPlugin;

/**
 * Server restarter that cannot restart the server.
 */
public class NoopServerRestarter implements ServerRestarter
{
    private boolean restartRequired;

    @Override
    public boolean canRestart()
    {
        return false;
    }

    @Override
    public void restartServer()
    {
        // NOOP
    }


    @Override
    public void markRestartRequired( boolean restartRequired )
    {
        if( restartRequired )
        {
            // Once set, the flag is never reset; a later false argument only logs.
            this.restartRequired = true;
            SetupWizardPlugin.LOGGER.error( "[Restart] Cannot restart the server" );
        }
        else
        {
            SetupWizardPlugin.LOGGER.info( "[Restart] No Server-restart is required." );
        }
    }

    @Override
    public boolean isRestartRequired()
    {
        return restartRequired;
    }

    @Override
    public int getPort()
    {
        return 0;
    }

    @Override
    public boolean isNoRestartNeeded()
    {
        return false;
    }

    @Override
    public int getSslPort()
    {
        return -1;
    }
}
