// Stand-in for the host server's API: a listener of the plug-in manager; every method does nothing unless overridden.
package com.inet.plugin;

import com.inet.plugin.veto.VetoType;

/**
 * Listener of the host's start, registered at the {@link ServerPluginManager} as ServerPluginManagerListener.
 */
public interface ServerPluginManagerListener
{
    /**
     * Called by the host once all plug-ins have run their init.
     */
    default void initFinished()
    {
    }

    /**
     * Called by the host when a plug-in was initialized.
     *
     * @param event the event of the plug-in
     */
    default void pluginInitialized( PluginEvent event )
    {
    }

    /**
     * Called by the host when a veto was released.
     *
     * @param vetoType the type of the released veto
     */
    default void vetoFinished( VetoType vetoType )
    {
    }
}
