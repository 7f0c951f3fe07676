/*
 * Activates parser.docx only when the decoder.docx entry is present and true.
 */
package com.inet.setupwizard.basicsteps.plugins.migrator;

import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class ParserDOCXPluginMigration implements PluginActivationInformation {

    @Override
    public List<String> getPluginsToActivate( Map<String, Boolean> allPlugins ) {
        Boolean decoderDOCX = allPlugins.get( "decoder.docx" );
        if( decoderDOCX != null && decoderDOCX ) {
            return Arrays.asList( "parser.docx" );
        }

        return null;
    }

    @Override
    public @Nullable List<String> getPluginsToRemove( Map<String, Boolean> allPlugins ) {
        // decoder.docx is listed for removal in every case, even when it is absent or false, so
        // removal does not depend on the flag that drives activation.
        return Collections.singletonList( "decoder.docx" );
    }
}
