package com.inet.setupwizard.execution.serverrestart;

/**
 * This interface is required to restart the application server.
 */
public interface ServerRestarter {

    /**
     * @see ProcessServerRestarter#canRestart()
     *
     * @return true restart is possible false otherwise
     */
    boolean canRestart();

    /**
     * @see ProcessServerRestarter#restartServers()
     */
    void restartServers();

    /**
     * @see ProcessServerRestarter#setRestartRequired(boolean)
     *
     * @param needRestart true if the administrator should be asked for a restart
     */
    void setRestartRequired(boolean needRestart);

    /**
     * @see ProcessServerRestarter#isRestartRequired()
     *
     * @return true if a restart should be done after the setup
     */
    boolean isRestartRequired();

    /**
     * @see ProcessServerRestarter#getServerPort()
     *
     * @return the new listener port
     */
    int getServerPort();

    /**
     * @see ProcessServerRestarter#isNoRestartNeeded()
     *
     * @return true if there are no modifications done
     */
    boolean isNoRestartNeeded();

    /**
     * @see ProcessServerRestarter#getServerPortHttps()
     *
     * @return the new listener SSL port
     */
    int getServerPortHttps();
}
