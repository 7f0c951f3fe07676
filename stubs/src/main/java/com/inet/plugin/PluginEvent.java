// Stand-in for the host server's API: the event that tells listeners about a plug-in; the stand-in host sends none.
package com.inet.plugin;

/**
 * An event about a plug-in, handed to {@link ServerPluginManagerListener#pluginInitialized(PluginEvent)}.
 */
public class PluginEvent
{
}
