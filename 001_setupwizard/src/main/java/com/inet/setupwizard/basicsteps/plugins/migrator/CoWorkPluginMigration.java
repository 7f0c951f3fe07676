/*
 * Replaces the meetup and meetup.tickets plugins with cowork and cowork.tickets. Each old plugin
 * whose entry is present and true gets its cowork counterpart activated and is itself listed for
 * removal. Both methods read the same two keys, so the activation list and the removal list stay
 * paired.
 */
package com.inet.setupwizard.basicsteps.plugins.migrator;

import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CoWorkPluginMigration implements PluginActivationInformation {

    @Override
    public List<String> getPluginsToActivate( Map<String, Boolean> allPlugins ) {
        List<String> result = new ArrayList<>();
        Boolean meetupActive = allPlugins.get( "meetup" );
        Boolean meetupTicketsActive = allPlugins.get( "meetup.tickets" );

        // A missing key yields null, so the null check keeps unboxing from throwing, and only an
        // entry mapped to true counts. For example, {meetup=true, meetup.tickets=false} gives
        // ["cowork"].
        if( meetupActive != null && meetupActive ) {
            result.add( "cowork" );
        }
        if( meetupTicketsActive != null && meetupTicketsActive ) {
            result.add( "cowork.tickets" );
        }

        // An empty result becomes null, which the interface defines as nothing to add.
        if(!result.isEmpty()){
            return result;
        }

        return null;
    }

    @Override
    public List<String> getPluginsToRemove( Map<String, Boolean> allPlugins ) {
        List<String> result = new ArrayList<>();
        Boolean meetupActive = allPlugins.get( "meetup" );
        Boolean meetupTicketsActive = allPlugins.get( "meetup.tickets" );

        if( meetupActive != null && meetupActive ) {
            result.add( "meetup" );
        }
        if( meetupTicketsActive != null && meetupTicketsActive ) {
            result.add( "meetup.tickets" );
        }

        if( !result.isEmpty() ) {
            return result;
        }

        // When neither old plugin is active, this falls back to the interface default, an empty
        // list.
        return PluginActivationInformation.super.getPluginsToRemove( allPlugins );
    }
}
