/*
 * Activates ftp only when the taskplanner.ftp entry is present and true.
 */
package com.inet.setupwizard.basicsteps.plugins.migrator;

import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class FTPPluginMigration implements PluginActivationInformation {

    @Override
    public List<String> getPluginsToActivate( Map<String, Boolean> allPlugins ) {
        Boolean ftpTask = allPlugins.get( "taskplanner.ftp" );
        if( ftpTask != null && ftpTask ) {
            return Arrays.asList( "ftp" );
        }

        return null;
    }

    @Override
    public @Nullable List<String> getPluginsToRemove( Map<String, Boolean> allPlugins ) {
        // Removal of taskplanner.ftp is requested in every case, even when the entry is absent or
        // false.
        return Collections.singletonList( "taskplanner.ftp" );
    }
}
