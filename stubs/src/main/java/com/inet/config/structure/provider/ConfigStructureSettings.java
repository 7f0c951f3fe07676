// Stand-in for the host server's API: what the configuration's structure is shown for.
package com.inet.config.structure.provider;

import com.inet.config.Configuration;

import java.util.Locale;

/**
 * The configuration and the locale that the structure's entries are shown for.
 */
public class ConfigStructureSettings
{
    private final Configuration configuration;

    private final Locale locale;

    /**
     * @param configuration the configuration
     * @param locale the locale of the texts
     * @param context not used by the stand-in, can be null
     */
    public ConfigStructureSettings( Configuration configuration, Locale locale, Object context )
    {
        this.configuration = configuration;
        this.locale = locale;
    }
}
