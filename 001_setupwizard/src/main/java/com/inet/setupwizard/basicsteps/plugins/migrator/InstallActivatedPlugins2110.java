package com.inet.setupwizard.basicsteps.plugins.migrator;

import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Since 21.10 a sub plugin such as "taskplanner.ftp" is installed together with its base plugin: for each active
 * sub plugin the base plugin, the part of its id before the first dot, is activated.
 */
public class InstallActivatedPlugins2110 implements PluginActivationInformation {

    @Override
    public List<String> getPluginsToActivate( Map<String, Boolean> allPlugins ) {
        List<String> result = new ArrayList<>();
        allPlugins.forEach( ( id, active ) -> {
            int dot = id.indexOf( '.' );
            if( active != null && active && dot > 0 && !result.contains( id.substring( 0, dot ) ) ) {
                result.add( id.substring( 0, dot ) );
            }
        } );

        // Returns null rather than an empty list when no sub plugin is active.
        if( !result.isEmpty() ) {
            return result;
        }
        return null;
    }
}
