/*
 * Implements the restarter contract where no restart mechanism exists: canRestart always answers
 * false and restartServers does nothing. The only state is restartRequired, which
 * setRestartRequired(true) sets and this class never clears; the ports are fixed at 0 for HTTP and
 * -1 for HTTPS.
 */
package com.inet.setupwizard.execution.serverrestart;

import com.inet.setupwizard.SetupWizardPlugin;

/**
 * The default server restarter. It cannot restart the server.
 */
public class DefaultServerRestarter implements ServerRestarter {

    private boolean restartRequired;

    /**
     * create a new DefaultServerRestarter.
     */
    public DefaultServerRestarter() {
        super();
    }

    /* (non-Javadoc)
     * @see com.inet.setupwizard.execution.serverrestart.ServerRestarter#canRestart()
     */
    @Override
    public boolean canRestart() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.inet.setupwizard.execution.serverrestart.ServerRestarter#restartServers()
     */
    @Override
    public void restartServers() {
        // do not restart
    }

    /* (non-Javadoc)
     * @see com.inet.setupwizard.execution.serverrestart.ServerRestarter#setRestartRequired(boolean)
     */
    @Override
    public void setRestartRequired(boolean restartRequired) {
        // A false argument only logs and does not clear a flag that an earlier true call set.
        if (restartRequired) {
            this.restartRequired = true;
            // Logged as an error because a restart was asked for that this implementation can
            // never carry out.
            SetupWizardPlugin.LOGGER.error("[Restart] Cannot restart the server");
        } else {
            SetupWizardPlugin.LOGGER.info("[Restart] No Server-restart is required.");
        }
    }

    /* (non-Javadoc)
     * @see com.inet.setupwizard.execution.serverrestart.ServerRestarter#isRestartRequired()
     */
    @Override
    public boolean isRestartRequired() {
        return restartRequired;
    }

    @Override
    public int getServerPort() {
        return 0;
    }

    @Override
    public boolean isNoRestartNeeded() {
        // Always false, whatever restartRequired holds.
        return false;
    }

    @Override
    public int getServerPortHttps() {
        return -1;
    }
}
