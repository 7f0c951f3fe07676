package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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
        // a relative data folder of a checkout below the temporary folder
        Path data = Files.createTempDirectory( Paths.get( "target" ), "setup-temp" );
        SetupCalls.hostSettings( data.toString(), "remotegui,webserver" );
        String tmpdir = System.getProperty( "java.io.tmpdir" );
        System.setProperty( "java.io.tmpdir", Paths.get( "" ).toAbsolutePath().toString() );
        String warning = "stored in the temporary folder &quot;" + data.toAbsolutePath().resolve( "persistence" ) + "&quot;";
        assertTrue( initSetupWizardAfterAnExecution( "tempStep" ).contains( warning ) );

        System.setProperty( "java.io.tmpdir", data.toAbsolutePath().resolve( "other" ).toString() );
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
        SetupCalls.waitForSetupFinished();
        String answer = SetupCalls.post( server, "initSetupWizard", "{}" );
        server.stop();
        return answer;
    }
}
