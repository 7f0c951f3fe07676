/*
 * Activates parser.pdf only when the decoder.pdf entry is present and true.
 */
package com.inet.setupwizard.basicsteps.plugins.migrator;

import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class ParserPDFPluginMigration implements PluginActivationInformation {

    @Override
    public List<String> getPluginsToActivate( Map<String, Boolean> allPlugins ) {
        Boolean decoderPDF = allPlugins.get( "decoder.pdf" );
        if( decoderPDF != null && decoderPDF ) {
            return Arrays.asList( "parser.pdf" );
        }

        return null;
    }

    @Override
    public @Nullable List<String> getPluginsToRemove( Map<String, Boolean> allPlugins ) {
        // decoder.pdf is listed for removal in every case, even when it is absent or false, so
        // removal does not depend on the flag that drives activation.
        return Collections.singletonList( "decoder.pdf" );
    }
}
