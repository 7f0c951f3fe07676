// Stand-in for the host server's API: the class loader of a plug-in. The stand-in host loads every plug-in from the
// class path, so no class is loaded by one and code that asks counts as the core plug-in's.
package com.inet.plugin;

/**
 * The class loader that loads the classes of one plug-in.
 */
public abstract class DependencyClassLoader extends ClassLoader
{
    /**
     * @return the id of the plug-in whose classes this loader loads
     */
    public abstract String getPluginId();
}
