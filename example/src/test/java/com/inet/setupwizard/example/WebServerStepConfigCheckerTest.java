package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The checks of the web server step's configuration: the option, the port of the standalone server, the protocol and
 * the context of IIS; all checks report together.
 */
public class WebServerStepConfigCheckerTest
{
    @Test
    public void eachOptionChecksItsOwnFields() throws Exception
    {
        SetupCalls.hostSettings( Files.createTempDirectory( "setup-webserver-checks" ).toString(), "remotegui,webserver" );
        System.setProperty( "example.steps", "webserver" );

        Server server = ExampleHost.start();
        assertErrors( server, "{\"option\":\"apache\",\"port\":\"80\"}", "[\"The option is invalid.\"]" );
        // protocol and context count only for IIS, the port only for the standalone server
        assertErrors( server, "{\"option\":\"standalone\",\"port\":\"65536\",\"protocol\":\"ftp\",\"context\":\"a b\"}", "[\"The port is invalid.\"]" );
        assertErrors( server, "{\"option\":\"iis\",\"port\":\"x\",\"protocol\":\"ftp\",\"context\":\"a b\"}",
                      "[\"The context is invalid.\",\"The protocol is invalid.\"]" );
        server.stop();
    }

    private static void assertErrors( Server server, String config, String errors ) throws Exception
    {
        String answer = SetupCalls.post( server, "validateSteps", SetupCalls.webServerStorage( config ) );
        assertTrue( answer.contains( "\"errors\":" + errors ), answer );
    }
}
