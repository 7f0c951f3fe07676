/*
 * Activates ai when the chatgpt entry is present and true, and lists chatgpt for removal in every
 * case.
 */
package com.inet.setupwizard.basicsteps.plugins.migrator;

import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Replaces the GPT plugin with the AI plugin.
 */
public class ReplaceGPTPluginWithAIPlugin implements PluginActivationInformation {

    @Override
    public @Nullable List<String> getPluginsToActivate( Map<String, Boolean> allPlugins ) {
        Boolean exists = allPlugins.get( "chatgpt" );
        if( exists != null && exists ) {
            // The double-brace initializer builds an anonymous ArrayList subclass holding only ai.
            // Unlike the fixed-size Arrays.asList results of the sibling classes, this list can be
            // modified.
            return new ArrayList<String>() {{
                add( "ai" );
            }};
        }

        return null;
    }

    @Override
    public @Nullable List<String> getPluginsToRemove( Map<String, Boolean> allPlugins ) {
        // chatgpt is removed regardless of its flag or whether it is known at all.
        return Collections.singletonList( "chatgpt" );
    }
}
