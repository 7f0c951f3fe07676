package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.inet.config.ConfigurationManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The host's uninstallation of the plug-in during a pending setup deletes the setup log and the stored setup chain.
 */
public class UninstallTest
{
    @Test
    public void uninstallDeletesTheSetupLogAndTheChain() throws Exception
    {
        SetupCalls.hostSettings( Files.createTempDirectory( "setup-uninstall" ).toString(), "remotegui,webserver" );
        // the setup log is written in production only, into the working directory, and kept while a step is pending
        System.setProperty( "host.production", "true" );
        System.setProperty( "example.steps", "webserver" );
        List<Path> logsBefore = setupLogs();

        Server server = ExampleHost.start();
        server.stop();
        List<Path> logs = setupLogs();
        logs.removeAll( logsBefore );
        assertEquals( 1, logs.size(), "the setup log of this start" );
        assertNotNull( ConfigurationManager.getInstance().getCurrent().get( "setupChain" ) );

        // the host uninstalls the plug-in; its setup log and configuration are shared by all its instances
        System.setProperty( "host.uninstall", "true" );
        ExampleHost.main( new String[0] );
        assertFalse( Files.exists( logs.get( 0 ) ), "the setup log is deleted" );
        assertNull( ConfigurationManager.getInstance().getCurrent().get( "setupChain" ) );
    }

    private static List<Path> setupLogs() throws Exception
    {
        try( Stream<Path> files = Files.list( Paths.get( "" ).toAbsolutePath() ) )
        {
            return files.filter( file -> file.getFileName().toString().startsWith( "SetupLog" ) ).collect( Collectors.toList() );
        }
    }
}
