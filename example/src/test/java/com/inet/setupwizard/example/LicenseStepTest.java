/*
 * Exercises the license step that the example host registers when example.steps is "license". One
 * host is started for the class and stopped after all tests. The tests post to initSetupWizard,
 * validateAll and loadTrialLicense and match fragments of the JSON answers.
 */
package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The license step as the example product registers it: no key is valid and the trial license server refuses.
 */
public class LicenseStepTest
{
    private static Server server;

    @BeforeAll
    public static void start() throws Exception
    {
        SetupCalls.hostSettings( Files.createTempDirectory( "setup-license" ).toString(), "remotegui,webserver" );
        System.setProperty( "example.steps", "license" );
        server = ExampleHost.start();
    }

    @AfterAll
    public static void stop() throws Exception
    {
        server.stop();
    }

    @Test
    public void anEmptyOrMadeUpKeyIsAnError() throws Exception
    {
        String init = SetupCalls.post( server, "initSetupWizard", "{}" );
        assertTrue( init.contains( "\"hasPendingTasks\":true" ), init );
        // jsonData is JSON carried inside a JSON string, so its quotes are escaped twice. The %s
        // receives the key, which is empty in the first call and "ABCD-1234" in the second.
        String storage = "{\"storage\":{\"configs\":[{\"stepKey\":\"license\",\"jsonData\":\"{\\\"licenseKey\\\":\\\"%s\\\"}\"}]}}";
        String empty = SetupCalls.post( server, "validateAll", String.format( storage, "" ) );
        assertTrue( empty.contains( "\"errors\":[\"No valid license key was entered.\"]" ), empty );
        String madeUp = SetupCalls.post( server, "validateAll", String.format( storage, "ABCD-1234" ) );
        // For a made-up key only the hasErrors flag is checked, not the error text.
        assertTrue( madeUp.contains( "\"hasErrors\":true" ), madeUp );
    }

    @Test
    public void aRefusedTrialAnswersTheTrialPage() throws Exception
    {
        // The answer when the trial license server refuses is no trial license plus the URL of the
        // trial page.
        assertEquals( "{\"isTrialLicense\":false,\"trialLicenseUrl\":\"https://www.example.com/trial\"}",
                      SetupCalls.post( server, "loadTrialLicense", "" ) );
    }
}
