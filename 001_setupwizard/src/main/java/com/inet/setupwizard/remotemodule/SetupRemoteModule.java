package com.inet.setupwizard.remotemodule;

import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.ModuleManager;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;

import java.net.URL;

/**
 * This is the Remote Module for the setup wizard. This remote module becomes
 * internal as soon as there are no active setup steps anymore.
 *
 *
 */
public class SetupRemoteModule implements IModule {

    /**
     * Only a true result is cached; false is recomputed on each call.
     */
    private boolean internalCached = false;

    private ExecutionChainCtrl chainCtrl;

    /**
     * Create a new remote module for the setup.
     * @param chainCtrl to check if this module should be 'internal'
     */
    public SetupRemoteModule(ExecutionChainCtrl chainCtrl) {
        super();
        this.chainCtrl = chainCtrl;
    }

    /* (non-Javadoc)
      * @see com.inet.remote.gui.IModule#getName()
      */
    @Override
    public String getName() {
        return SetupWizardPlugin.MSG.getMsg("remoteModuleName");
    }

    /* (non-Javadoc)
      * @see com.inet.remote.gui.IModule#getPath()
      */
    @Override
    public String getPath() {
        // Also the prefix that SetupGlobalBanner uses to hide itself.
        return "/setup";
    }

    /* (non-Javadoc)
      * @see com.inet.remote.gui.IModule#getDescription()
      */
    @Override
    public String getDescription() {
        return SetupWizardPlugin.MSG.getMsg("remoteModuleName.description");
    }

    /* (non-Javadoc)
      * @see com.inet.remote.gui.IModule#getIconUrl()
      */
    @Override
    public String getIconUrl() {
        // do not use the default icon
        return null;
    }

    /* (non-Javadoc)
      * @see com.inet.remote.gui.IModule#getBigIconUrl()
      */
    @Override
    public URL getBigIconUrl(int width) {
        // ignore the size always use 96x96p
        return this.getClass().getResource("setup_96.png");
    }

    /* (non-Javadoc)
      * @see com.inet.remote.gui.IModule#isInternal()
      */
    @Override
    public boolean isInternal() {
        // Once no active steps were seen, the module stays internal for the lifetime of this
        // instance, even if steps become active again.
        if (internalCached) {
            return true;
        }
        // While steps remain, every call queries chainCtrl again.
        internalCached = chainCtrl.getAllActiveSteps(false).isEmpty();
        return internalCached;
    }

    /* (non-Javadoc)
      * @see com.inet.remote.gui.IModule#getRequiredPermission()
      */
    @Override
    public Permission getRequiredPermission() {
        return null;
    }

    /* (non-Javadoc)
      * @see com.inet.remote.gui.IModule#getContent()
      */
    @Override
    public Object getContent(ModuleManager manager) {
        return null;
    }

    /* (non-Javadoc)
      * @see com.inet.remote.gui.IModule#getType()
      */
    @Override
    public TYPE getType() {
        return TYPE.ANGULAR;
    }

    /* (non-Javadoc)
      * @see com.inet.remote.gui.IModule#getColor()
      */
    @Override
    public String getColor() {
        return "#FF0000";
    }

    /**
     * This module can never be blocked by a veto.
     *
     * @return true if this module can be blocked by a veto, false otherwise
     */
    @Override
    public boolean blockableByVeto() {
        return false;
    }

    /**
     * Register a new {@link SetupRemoteModule} at the server plugin manager.
     *
     * @param spm the server plugin manager to register the setup wizard
     * @param chainCtrl control for the execution of a chain
     */
    public static void registerModule(ServerPluginManager spm, ExecutionChainCtrl chainCtrl) {
        SetupRemoteModule srm = new SetupRemoteModule(chainCtrl);
        // Each call registers a new instance with its own cache.
        spm.register(IModule.class, srm);
    }

}
