package com.inet.setupwizard.execution.serverrestart;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.internal.NodeRestarter;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.process.ProcessStarter;
import com.inet.setupwizard.SetupWizardPlugin;

/**
 * Restarts all server nodes if the process starter is running.
 */
public class ProcessServerRestarter implements ServerRestarter {

    private boolean restartRequired;

    private boolean restartPossible;

    /**
     * Create a new ProcessServerRestarter. A restart is only possible if the process starter is running.
     */
    public ProcessServerRestarter() {
        super();
        this.restartRequired = false;
        this.restartPossible = false;
        // Decided once here; a process starter that comes up later is not noticed by this
        // instance.
        if (ProcessStarter.isProcessStarterRunning()) {
            restartPossible = true;
        } else {
            SetupWizardPlugin.LOGGER.info("[Restart] Cannot automatically restart because no EXITCODE was given: " + System.getProperty("restart.exitcode"));
        }
    }

    /**
     * Check if the prerequisites for restarting the server are fulfilled.
     * 
     * @return true restart is possible false otherwise
     */
    @Override
    public boolean canRestart() {
        return restartPossible;
    }

    /**
     * Restart all server nodes.
     */
    @Override
    public void restartServers() {
        // No-op when no process starter was running at construction.
        if (!restartPossible) {
            return;
        }
        NodeRestarter.restartAllServerNodes();
    }

    /**
     * Tell the ProcessServerRestarter that there is a need to restart the Server, or if there is no need to restart.
     * 
     * @param needRestart true if the administrator should be asked for a restart
     */
    @Override
    public void setRestartRequired(boolean needRestart) {
        // Passing false only logs; it never clears an earlier true.
        if (!needRestart) {
            SetupWizardPlugin.LOGGER.info("[Restart] No Server-restart is required.");
            return;
        }
        // Set even when a restart is impossible, so callers can tell "needed but impossible" apart
        // from "not needed".
        this.restartRequired = true;
        if (!restartPossible) {
            SetupWizardPlugin.LOGGER.error("[Restart] Cannot restart the server");
            return;
        }
        // The port is read only for the status log line.
        SetupWizardPlugin.LOGGER.status(String.format("[Restart] Restarting the server on port %d", getServerPort()));

    }

    /**
     * Was the call {@link ProcessServerRestarter#setRestartRequired(boolean)} called?
     * 
     * @return true if a restart should be done after the setup
     */
    @Override
    public boolean isRestartRequired() {
        return restartRequired;
    }

    /**
     * Was there any modifications?
     *
     * @return true if there are no modifications done
     */
    @Override
    public boolean isNoRestartNeeded() {
        return !restartRequired;
    }

    /**
     * Get the new port.
     *
     * @return the new listener port
     */
    @Override
    public int getServerPort() {
        String port = ConfigurationManager.getInstance().getCurrent().get(ConfigKey.LISTENER_PORT.getKey());
        int serverPort;
        if (port == null || port.isEmpty()) {
            Configuration conf = ConfigurationManager.getInstance().getCurrent();
            SetupWizardPlugin.LOGGER.warn(String.format("There is no port in the current confuguration %s/%s", ConfigurationManager.getScopeName(conf.getScope()), conf.getName()));
            // Falls back to the application's default port when the key is missing or empty.
            serverPort = ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class).getDefaultPort();
        } else {
            // A non-numeric configured value throws NumberFormatException.
            serverPort = Integer.parseInt(port);
        }
        return serverPort;
    }

    /**
     * Get the new https port.
     *
     * @return the new port
     */
    @Override
    public int getServerPortHttps() {
        int sslPort = -1;
        String securePort = ConfigurationManager.getInstance().getCurrent().get(ConfigKey.LISTENER_SSL_PORT.getKey());
        if (securePort == null || securePort.isEmpty()) {
            Configuration conf = ConfigurationManager.getInstance().getCurrent();
            SetupWizardPlugin.LOGGER.warn(String.format("There is no https port in the current configuration %s/%s", ConfigurationManager.getScopeName(conf.getScope()), conf.getName()));
            // Keeps the thousands of the default port and adds 443, e.g. 9000 gives 9443 and 8080
            // gives 8443, since integer division drops the last three digits.
            sslPort = ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class).getDefaultPort() / 1000 * 1000 + 443;
        } else {
            // A non-numeric configured value throws NumberFormatException.
            sslPort = Integer.parseInt(securePort);
        }
        return sslPort;
    }
}
