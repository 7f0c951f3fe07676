package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.execution.pluginupdate.PluginsUpdateVeto;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The plugins update veto with a loaded plugin store client, whose step keyed "UpdatePluginsStep" the test registers
 * as the client would.
 */
public class PluginsUpdateVetoTest
{
    /**
     * The plugin store client's step: it has work while plug-ins wait for their update, which takes a restart.
     */
    static class UpdatePluginsStep extends SetupStep<EmptyStepConfig>
    {
        volatile boolean pluginsToUpdate = true;

        @Override
        public StepKey stepKey()
        {
            return new StepKey( "UpdatePluginsStep" );
        }

        @Override
        public String getStepDisplayName()
        {
            return "Update plugins";
        }

        @Override
        public boolean hasPendingTasks()
        {
            return pluginsToUpdate;
        }

        @Override
        public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig stepConfig )
        {
            return true;
        }

        @Override
        public void execute( EmptyStepConfig stepConfig, Map<String, String> otherParameters )
        {
        }

        @Override
        public SetupStepPriority getPriority()
        {
            return new SetupStepPriority( 1 );
        }

        @Override
        public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
        {
            return () -> "Updating the plugins";
        }

        @Override
        public EmptyStepConfig updateConfiguration( StepConfigurationStorage storage, StepsRepository repository,
                                                    EmptyStepConfig stepConfig, StepKey changedStep )
        {
            return new EmptyStepConfig();
        }
    }

    @Test
    public void vetoIsHeldWhileTheUpdateStepHasWorkAndReleasedWhenItHasNone() throws Exception
    {
        SetupCalls.hostSettings( Files.createTempDirectory( "setup-update" ).toString(), "remotegui,webserver,pluginstore.client" );
        UpdatePluginsStep step = new UpdatePluginsStep();
        ServerPluginManager.getInstance().register( SetupStep.class, step );

        Server server = ExampleHost.start();
        assertTrue( post( server, "initSetupWizard", "{}" ).contains( "\"stepKey\":\"UpdatePluginsStep\"" ) );
        assertNotNull( updateVeto().checkForVeto(), "held while plug-ins wait for their update" );

        step.pluginsToUpdate = false;
        // no other step is pending either: with the plugin store client loaded no plug-in migration is due
        assertTrue( post( server, "initSetupWizard", "{}" ).contains( "\"hasPendingTasks\":false" ) );
        assertNull( updateVeto().checkForVeto(), "released" );
        server.stop();
    }

    private static PluginsUpdateVeto updateVeto()
    {
        return (PluginsUpdateVeto)ServerPluginManager.getInstance().get( VetoPower.class ).stream()
                        .filter( veto -> veto instanceof PluginsUpdateVeto ).findFirst().get();
    }

    private static String post( Server server, String method, String body ) throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder( server.getURI().resolve( "/setup/" + method ) )
                                         .POST( HttpRequest.BodyPublishers.ofString( body ) ).build();
        return HttpClient.newHttpClient().send( request, HttpResponse.BodyHandlers.ofString() ).body();
    }
}
