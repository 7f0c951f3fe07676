/*
 * Activates discord together with collaboration and removes taskplanner.discord, but only when
 * taskplanner.discord is present and true. Otherwise it activates nothing (null) and removes
 * nothing (the default empty list).
 */
package com.inet.setupwizard.basicsteps.plugins.migrator;

import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DiscordPluginMigration implements PluginActivationInformation {

    @Override
    public List<String> getPluginsToActivate( Map<String, Boolean> allPlugins ) {
        Boolean discordTaskActive = allPlugins.get( "taskplanner.discord" );
        if( discordTaskActive != null && discordTaskActive ) {
            return Arrays.asList( "discord", "collaboration" );
        }

        return null;
    }

    @Override
    public List<String> getPluginsToRemove( Map<String, Boolean> allPlugins ) {
        // getOrDefault treats an absent entry as false, so removal is only scheduled for an entry
        // set to true.
        boolean exists = allPlugins.getOrDefault( "taskplanner.discord", false );
        if( exists ) {
            return Collections.singletonList( "taskplanner.discord" );
        }

        return PluginActivationInformation.super.getPluginsToRemove( allPlugins );
    }
}
