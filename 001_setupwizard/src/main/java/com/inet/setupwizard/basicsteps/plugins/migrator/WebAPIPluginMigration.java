/*
 * Activates webapi.core when taskplanner.http is present and true, and keeps the interface default
 * for removal, so nothing is removed.
 */
package com.inet.setupwizard.basicsteps.plugins.migrator;

import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class WebAPIPluginMigration implements PluginActivationInformation {

    @Override
    public List<String> getPluginsToActivate( Map<String, Boolean> allPlugins ) {
        Boolean httpTask = allPlugins.get( "taskplanner.http" );

        if( httpTask != null && httpTask ) {
            return Arrays.asList( "webapi.core" );
        }

        return null;
    }
}
