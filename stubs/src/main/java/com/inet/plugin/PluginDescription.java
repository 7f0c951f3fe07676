// Stand-in for the host server's API: the description of a loaded plug-in.
package com.inet.plugin;

import com.inet.shared.utils.Version;

/**
 * What the plug-in manager knows of a loaded plug-in, see {@link ServerPluginManager#getPluginDescription(String)}.
 */
public class PluginDescription
{
    private final String versionString;

    PluginDescription( String versionString )
    {
        this.versionString = versionString;
    }

    /**
     * @return the version of the plug-in, e.g. "26.10.199"
     */
    public String getVersionString()
    {
        return versionString;
    }

    /**
     * @return the version of the plug-in
     */
    public Version getVersion()
    {
        return new Version( versionString );
    }
}
