/*
 * Stands in as a restarter that can never restart: canRestart is false and restart does nothing,
 * while requireRestart only records a request and logs whether one was needed.
 */
package com.inet.setupwizard.execution.serverrestart;

import com.inet.setupwizard.SetupWizardPlugin;

/**
 * A restarter that is disabled and does not do anything
 */
public class DisabledServerRestarter implements ServerRestarter
{
    private boolean restartRequested;

    @Override
    public boolean canRestart()
    {
        return false;
    }

    @Override
    public void restart()
    {
        // nothing here
    }

    @Override
    public void requireRestart( boolean restartRequired )
    {
        if( restartRequired )
        {
            // Set once and never reset, so later calls with false leave isRestartRequired true.
            restartRequested = true;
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
        return restartRequested;
    }

    @Override
    public int getRestartPort()
    {
        return 0;
    }

    @Override
    public boolean isRestartNotRequired()
    {
        // Fixed false, so before any request both isRestartRequired and this method report false.
        return false;
    }

    @Override
    public int getSslRestartPort()
    {
        return -1;
    }

}
