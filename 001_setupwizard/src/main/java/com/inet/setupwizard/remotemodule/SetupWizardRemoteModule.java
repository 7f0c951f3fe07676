package com.inet.setupwizard.remotemodule;

import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.ModuleManager;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;

import java.net.URL;

/**
 * Registers the setup wizard module
 *
 */
public class SetupWizardRemoteModule implements IModule
{
  /**
   * Only a true result is cached. While steps are still active, every call asks the controller
   * again.
   */
  private boolean internalCached = false;

  /**
   * The execution chain controller for the current execution.
   */
  private ExecutionChainCtrl chainCtrl;

  /**
   * Creates a new instance.
   *
   * @param chainCtrl A {@link ExecutionChainCtrl} to get information on the current execution
   */
  public SetupWizardRemoteModule(ExecutionChainCtrl chainCtrl)
  {
    this.chainCtrl = chainCtrl;
  }

  @Override
  public String getName()
  {
    return SetupWizardPlugin.MSG.getMsg("remoteModuleName");
  }

  @Override
  public String getPath()
  {
    return "/setup";
  }

  @Override
  public String getDescription()
  {
    return SetupWizardPlugin.MSG.getMsg("remoteModuleName.description");
  }

  @Override
  public String getIconUrl()
  {
    return null;
  }

  @Override
  public URL getBigIconUrl(int remoteAppVersion)
  {
    // Resolved relative to this class's package; remoteAppVersion has no effect on the result.
    return getClass().getResource("setup_96.png");
  }

  @Override
  public boolean isInternal()
  {
    if( internalCached )
    {
      return true;
    }

    // The module counts as internal once the controller reports no active steps. From then on this
    // instance keeps answering true without asking again.
    this.internalCached = chainCtrl.getAllActiveSteps(false).isEmpty();
    return this.internalCached;
  }

  @Override
  public Permission getRequiredPermission()
  {
    return null;
  }

  @Override
  public Object getContent(ModuleManager moduleManager)
  {
    return null; // Get content is not necessary for this module
  }

  @Override
  public TYPE getType()
  {
    return TYPE.ANGULAR;
  }

  @Override
  public String getColor()
  {
    return "#FF0000";
  }

  @Override
  public boolean blockableByVeto()
  {
    return false;
  }

  /**
   * Registers the setup wizard module
   * 
   * @param serverPluginManager the {@link ServerPluginManager} in which the module will be registered
   * @param chainCtrl the {@link ExecutionChainCtrl} to get information about the executions of the setup wizard steps
   */
  public static void registerModule(ServerPluginManager serverPluginManager, ExecutionChainCtrl chainCtrl)
  {
    SetupWizardRemoteModule setupWizardRemoteModule = new SetupWizardRemoteModule(chainCtrl);
    serverPluginManager.register(IModule.class, setupWizardRemoteModule);
  }

}
