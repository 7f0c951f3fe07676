// Stand-in for the host server's API: the remote GUI's module list, read from the modules registered at the plug-in manager.
package com.inet.remote.gui;

import com.inet.plugin.ServerPluginManager;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Lists the modules of the remote GUI.
 */
public class ModuleManager
{
    /**
     * @return the registered modules that are not internal, in registration order
     */
    public List<IModule> getModules()
    {
        return ServerPluginManager.getInstance().get( IModule.class ).stream().filter( module -> !module.isInternal() )
                        .collect( Collectors.toList() );
    }
}
