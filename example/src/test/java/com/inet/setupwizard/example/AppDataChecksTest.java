/*
 * Starts the example host on a temporary data folder whose configuration names an application data
 * folder that does not exist yet, then posts configurations of the step keyed checkAppDataWritable
 * to validateAll and compares the errors and warnings in each answer. The checks run in order,
 * because creating the configured folder between them changes the answer.
 */
package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The app-data step's checks of its configuration, through validateAll.
 */
public class AppDataChecksTest
{
    private Server server;

    @Test
    public void checksOfTheAppDataConfiguration() throws Exception
    {
        Path data = Files.createTempDirectory( "setup-appdatachecks" );
        Path configured = data.resolve( "configured" );
        Files.writeString( data.resolve( "configuration.properties" ), "appDataPath=" + configured + "\n" );
        SetupCalls.hostSettings( data.toString(), "remotegui,webserver" );
        server = ExampleHost.start();

        String notWritable = "\"appDataNotWritable\":true";
        assertEquals( "[\"The application data folder \\\"" + configured + "\\\" is not writable. Choose a writable folder for Example Server.\"],\"warnings\":[]",
                      problems( notWritable ) );
        // Once the configured folder exists, the not-writable error gives way to the restart
        // notice.
        Files.createDirectory( configured );
        assertEquals( "[\"Example Server must be restarted to use the new application data folder.\"],\"warnings\":[]", problems( notWritable ) );

        // another drive than the installation's
        String notSameDrive = "\"notSameDrive\":true";
        Path newFolder = Files.createDirectory( data.resolve( "new" ) );
        // The file makes the new folder non-empty, which brings the warning below; the file's own
        // path is then used as a folder that is not writable.
        Files.createFile( newFolder.resolve( "old" ) );
        // a low disk space warning may follow
        assertTrue( problems( notSameDrive + ",\"newAppDataPath\":\"" + newFolder + "\"" )
                        .startsWith( "[\"Restart the server to apply the new application data folder.\"],\"warnings\":[\"The chosen folder is not empty.\"" ) );
        assertEquals( "[\"The folder \\\"" + newFolder.resolve( "old" ) + "\\\" is not writable.\"],\"warnings\":[]",
                      problems( notSameDrive + ",\"newAppDataPath\":\"" + newFolder.resolve( "old" ) + "\"" ) );
        assertEquals( "[],\"warnings\":[]", problems( notSameDrive + ",\"acceptNotSameDrive\":true" ) );
        server.stop();
    }

    /**
     * @return the errors and warnings that validateAll answers for the step's configuration with these fields
     */
    private String problems( String fields ) throws Exception
    {
        // The fields go as a JSON string inside jsonData, so their quotes are escaped.
        String config = ( "{" + fields + "}" ).replace( "\"", "\\\"" );
        String answer = SetupCalls.post( server, "validateAll", "{\"storage\":{\"configs\":[{\"stepKey\":\"checkAppDataWritable\",\"jsonData\":\"" + config + "\"}]}}" );
        // The 9 skips the characters of "errors":, and the end keeps the closing bracket of the
        // warnings, giving for example [],"warnings":[].
        return answer.substring( answer.indexOf( "\"errors\":" ) + 9, answer.indexOf( "]}}]}" ) + 1 );
    }
}
