// Stand-in for the host server's API: a change of the configuration that a plugin brings along.
package com.inet.config;

/**
 * Migrates old values of a configuration, see {@link ConfigurationManager#addConfigurationMigrator(ConfigurationMigrator)}.
 */
public interface ConfigurationMigrator
{
    /**
     * @param config the configuration to migrate
     */
    void migrate( Configuration config );
}
