package com.inet.setupwizard.basicsteps.plugins.migrator;

import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Since 21.10 a sub plugin such as "taskplanner.ftp" is installed together with its base plugin: for each active
 * sub plugin whose base plugin, the part of its id before the first dot, is installed but not activated, the base
 * plugin is activated.
 */
public class InstallActivatedPlugins2110 implements PluginActivationInformation {

    @Override
    public List<String> getPluginsToActivate( Map<String, Boolean> allPlugins ) {
        List<String> result = new ArrayList<>();
        allPlugins.forEach( ( id, active ) -> {
            int dot = id.indexOf( '.' );
            String base = dot > 0 ? id.substring( 0, dot ) : null;
            // only a base known as not activated: an unknown id is no installed plugin, an active base needs nothing
            if( active != null && active && base != null && Boolean.FALSE.equals( allPlugins.get( base ) ) && !result.contains( base ) ) {
                result.add( base );
            }
        } );

        // Returns null rather than an empty list when no base plugin is to be activated.
        if( !result.isEmpty() ) {
            return result;
        }
        return null;
    }
}
