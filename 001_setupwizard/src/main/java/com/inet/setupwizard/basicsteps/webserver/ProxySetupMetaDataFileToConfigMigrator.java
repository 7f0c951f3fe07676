/*
 * Moves proxy setup metadata from the deprecated settings file below the installation directory
 * into the current configuration. It reads the file, saves the data as JSON into the
 * configuration, and then deletes the file. A missing, empty or unparsable file leaves everything
 * unchanged.
 */
package com.inet.setupwizard.basicsteps.webserver;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.setupwizard.api.SetupLogger;

import java.nio.file.Path;

/**
 * Migrates the {@link ProxySetupMetaData} from the deprecated file to the {@link com.inet.config.Configuration}.
 */
public class ProxySetupMetaDataFileToConfigMigrator implements ConfigurationMigrator {

    private ProxySetupMetaDataInConfigurationIO configurationIO = new ProxySetupMetaDataInConfigurationIO();
    private ProxySetupMetaDataInFileIO fileIO;

    public ProxySetupMetaDataFileToConfigMigrator( Path installationDir ) {
        // Throws IllegalArgumentException unless installationDir is an existing directory, because
        // ProxySetupMetaDataInFileIO checks it.
        fileIO = new ProxySetupMetaDataInFileIO( installationDir );
    }

    public void migrate( Configuration config ) {
        ProxySetupMetaData metaData = fileIO.read();
        if( metaData != null ) {
            SetupLogger.LOGGER.info( "[Config] Migrate proxy settings from file to configuration" );
            configurationIO.save( metaData );
            // The file is deleted only after saving, so it survives if save throws. save writes to
            // ConfigurationManager's current configuration.
            fileIO.delete();
        }
    }
}
