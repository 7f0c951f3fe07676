/*
 * Registers the setup wizard as an Angular remote GUI module under /setup, with a localized name
 * and description, a bundled big icon and no required permission. Whether the module counts as
 * internal depends on whether the execution chain has any active steps.
 */
package com.inet.setupwizard.remotemodule;

import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.ModuleManager;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;

import java.net.URL;

public class SetupWizardModule implements IModule
{
    private boolean internalCached = false;

    private ExecutionChainCtrl chainCtrl;

    public SetupWizardModule( ExecutionChainCtrl chainCtrl )
    {
        this.chainCtrl = chainCtrl;
    }

    @Override
    public String getName()
    {
        return SetupWizardPlugin.MSG.getMsg( "remoteModuleName" );
    }

    @Override
    public String getPath()
    {
        return "/setup";
    }

    @Override
    public String getDescription()
    {
        return SetupWizardPlugin.MSG.getMsg( "remoteModuleName.description" );
    }

    @Override
    public String getIconUrl()
    {
        return null;
    }

    @Override
    public URL getBigIconUrl( int size )
    {
        // The size argument is ignored; the same PNG, resolved next to this class, is returned for
        // every size.
        return getClass().getResource( "setup_96.png" );
    }

    @Override
    public boolean isInternal()
    {
        // Only a true result is cached. While there are active steps, the check against the chain
        // controller runs again on every call, and once no steps remain the module stays internal
        // for the lifetime of this instance.
        if( internalCached )
        {
            return true;
        }

        internalCached = chainCtrl.getAllActiveSteps( false ).isEmpty();
        return internalCached;
    }

    @Override
    public Permission getRequiredPermission()
    {
        return null;
    }

    @Override
    public Object getContent( ModuleManager manager )
    {
        return null;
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

    public static void register( ServerPluginManager pluginManager, ExecutionChainCtrl chainCtrl )
    {
        pluginManager.register( IModule.class, new SetupWizardModule(chainCtrl) );
    }

    @Override
    public boolean blockableByVeto()
    {
        return false;
    }
}
