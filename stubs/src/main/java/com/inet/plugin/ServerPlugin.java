// Stand-in for the host server's API: the interface that each plug-in's main class implements.
package com.inet.plugin;

/**
 * The main class of a plug-in, described by its {@link PluginInfo}. The host calls {@link #registerExtension}, then
 * {@link #init}.
 */
public interface ServerPlugin
{
    /**
     * Registers the plug-in's extensions.
     *
     * @param spm the plug-in manager
     */
    void registerExtension( ServerPluginManager spm );

    /**
     * Initializes the plug-in after all plug-ins have registered their extensions.
     *
     * @param spm the plug-in manager
     */
    void init( ServerPluginManager spm );

    /**
     * Called when the host resets its plug-ins.
     */
    void reset();

    /**
     * Called when the host restarts its plug-ins.
     */
    void restart();

    /**
     * Called when the plug-in is uninstalled.
     *
     * @param isFullUninstall true if the whole host server is uninstalled
     */
    void uninstall( boolean isFullUninstall );
}
