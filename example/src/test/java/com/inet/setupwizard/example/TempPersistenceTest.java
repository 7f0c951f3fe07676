package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;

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
        SetupCalls.hostSettings( data.toString(), "remotegui,webserver" );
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
        SetupCalls.waitForSetupFinished();
        String answer = SetupCalls.post( server, "initSetupWizard", "{}" );
        server.stop();
        return answer;
    }
}
