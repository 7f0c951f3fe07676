package com.inet.setupwizard.remotemodule;

import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.ModuleManager;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;

import java.net.URL;

/**
 * The {@link IModule} that represents the Setup Wizard plugin
 */
public class SetupWizardModule implements IModule {

  /**
   * Latches: once set to true it is never reset, so the execution chain is no longer queried after
   * that.
   */
  private boolean internal = false;
  private ExecutionChainCtrl chainCtrl;

  /**
   * Create a new instance of the Setup Wizard module
   * @param chainCtrl the control of the execution chain of the Setup Wizard
   */
  public SetupWizardModule( ExecutionChainCtrl chainCtrl ) {
    this.chainCtrl = chainCtrl;
  }

  @Override
  public String getName() {
    return SetupWizardPlugin.MSG.getMsg( "remoteModuleName" );
  }

  @Override
  public String getPath() {
    return "/setup";
  }

  @Override
  public String getDescription() {
    return SetupWizardPlugin.MSG.getMsg( "remoteModuleName.description" );
  }

  @Override
  public String getIconUrl() {
    return null;
  }

  @Override
  public URL getBigIconUrl( int maxWidth ) {
    // Resolved relative to this class's package; maxWidth is ignored, so every caller gets the
    // same image.
    return getClass().getResource( "setup_96.png" );
  }

  @Override
  public boolean isInternal() {
    // Short-circuit on the latched value; a module that became internal stays internal even if
    // active steps appear again.
    if( this.internal ) {
      return true;
    }
    // The module becomes internal once no active steps are left
    this.internal = this.chainCtrl.getAllActiveSteps( false ).isEmpty();
    return this.internal;
  }

  @Override
  public Permission getRequiredPermission() {
    return null;
  }

  @Override
  public Object getContent( ModuleManager moduleManager ) {
    return null;
  }

  @Override
  public TYPE getType() {
    return TYPE.ANGULAR;
  }

  @Override
  public String getColor() {
    return "#FF0000";
  }

  @Override
  public boolean blockableByVeto() {
    return false;
  }

  /**
   * Register an instance of the Setup Wizard module in the {@link ServerPluginManager}
   *
   * @param manager  the used {@link ServerPluginManager}
   * @param execCtrl the control of the execution chain of the Setup Wizard
   */
  public static void register( ServerPluginManager manager, ExecutionChainCtrl execCtrl ) {
    SetupWizardModule module = new SetupWizardModule( execCtrl );
    // Each call registers a new module instance, so calling this twice registers two modules.
    manager.register( IModule.class, module );
  }
}
