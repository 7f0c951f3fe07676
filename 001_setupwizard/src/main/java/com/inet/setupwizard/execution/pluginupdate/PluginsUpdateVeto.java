package com.inet.setupwizard.execution.pluginupdate;

import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.SetupLogger;

/**
 * This veto blocks the server until the plugin update is finished and the
 * veto is released with {@link #releaseVeto()}.
 * 
 */
public class PluginsUpdateVeto implements VetoPower {

    /**
     * Create a new Veto and set its status message.
     */
    public PluginsUpdateVeto() {
        // Field initializers run before this body, so veto already exists here.
        veto.setStatusMessage("veto.pluginsupdate.msg");
    }

    /**
     * The veto type.
     */
    public static final VetoType pluginsUpdateType = new VetoType("PluginsUpdate", 10);

    private VetoSemaphore       veto = new VetoSemaphore(SetupWizardPlugin.MSG);

    /**
     * Returns the veto semaphore, or null if the veto was released.
     */
    @Override
    public VetoSemaphore checkForVeto() {
        SetupLogger.LOGGER.debug("[PluginsUpdate] Check PluginsUpdateVeto: " + (veto == null ? "OK" : "Blocking"));
        // Once releaseVeto has run, this returns null on every later call.
        return veto;
    }

    @Override
    public VetoType getType() {
        return pluginsUpdateType;
    }

    /**
     * The release call is necessary to let the service know that there is no
     * need to block the server.
     */
    public void releaseVeto() {
        // The null check makes repeated releases a no-op, so complete runs at most once before the
        // reference is dropped.
        if (veto != null) {
            SetupLogger.LOGGER.info("[PluginsUpdate] Release PluginsUpdate Veto.");
            veto.complete(null);
            veto = null;
        }
    }

}
