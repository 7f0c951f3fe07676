// Stand-in for the host server's API: a piece of work that the plug-in manager runs for a plug-in.
package com.inet.plugin;

/**
 * Work that runs only when a plug-in is loaded, see {@link ServerPluginManager#runIfPluginLoaded(String, java.util.function.Supplier)}.
 */
public interface Executable
{
    /**
     * Runs the work.
     */
    void execute();
}
