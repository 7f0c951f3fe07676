// Stand-in for the host server's API (theme plug-in): a style sheet that a plug-in adds to an app's theme.
package com.inet.theme.server;

import java.net.URL;

/**
 * A LESS style sheet of a plug-in for the theme of an app, registered at the plug-in manager as ThemeResource. The
 * stand-in host has no theme plug-in that reads it.
 */
public class ThemeResource
{
    private final int priority;

    private final String appName;

    private final URL lessFile;

    /**
     * @param priority the order among the style sheets of the app
     * @param appName the app, e.g. "remotegui"
     * @param lessFile the style sheet
     */
    public ThemeResource( int priority, String appName, URL lessFile )
    {
        this.priority = priority;
        this.appName = appName;
        this.lessFile = lessFile;
    }
}
