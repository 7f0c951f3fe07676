// Stand-in for the host server's API: access to the Java preferences.
package com.inet.lib.util;

import java.util.prefs.Preferences;

/**
 * Helper for the Java preferences.
 */
public class PreferencesUtils
{
    /**
     * @return the root node of the system preferences
     */
    public static Preferences systemRoot()
    {
        return Preferences.systemRoot();
    }
}
