package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoPower;
import com.inet.setupwizard.SetupVetoPower;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The warning after an execution when the data of the server lies in the temporary folder.
 */
public class TempPersistenceTest
{
    @Test
    public void afterAnExecutionInitSetupWizardListsTheWarningOnlyForATemporaryFolder() throws Exception
    {
        Path data = Files.createTempDirectory( "setup-temp" );
        System.setProperty( "host.dataDir", data.toString() );
        System.setProperty( "host.plugins", "remotegui,webserver" );
        System.setProperty( "host.port", "0" );
        String warning = "stored in the temporary folder &quot;" + data.resolve( "persistence" ) + "&quot;";
        assertTrue( initSetupWizardAfterAnExecution( "tempStep" ).contains( warning ) );

        String tmpdir = System.getProperty( "java.io.tmpdir" );
        System.setProperty( "java.io.tmpdir", data.resolve( "other" ).toString() );
        ServerPluginManager.reset();
        String answer = initSetupWizardAfterAnExecution( "lastingStep" );
        System.setProperty( "java.io.tmpdir", tmpdir );
        assertTrue( answer.contains( "\"postExecutionInfos\":[]" ), answer );
    }

    /**
     * Starts the host with a step that runs by itself, waits for the end of the setup and calls initSetupWizard.
     */
    private static String initSetupWizardAfterAnExecution( String stepKey ) throws Exception
    {
        TestStep.register( stepKey, false, false );
        Server server = ExampleHost.start();
        SetupVetoPower veto = (SetupVetoPower)ServerPluginManager.getInstance().get( VetoPower.class ).stream()
                        .filter( power -> power instanceof SetupVetoPower ).findFirst().get();
        for( int i = 0; i < 200 && !veto.isFinished(); i++ )
        {
            Thread.sleep( 100 );
        }
        URI uri = server.getURI().resolve( "/setup/initSetupWizard" );
        String answer = HttpClient.newHttpClient().send( HttpRequest.newBuilder( uri ).POST( HttpRequest.BodyPublishers.ofString( "{}" ) ).build(),
                                                         HttpResponse.BodyHandlers.ofString() ).body();
        server.stop();
        return answer;
    }
}
