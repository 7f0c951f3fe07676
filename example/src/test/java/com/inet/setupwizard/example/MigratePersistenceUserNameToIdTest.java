/*
 * Sets up persistence user folders named by login name, runs the MigratePersistenceUserNameToID
 * step through the wizard, and checks the result. The test checks that the folders are gone, that
 * accounts exist for both names, and that alice's files were migrated. It collects log messages
 * through an appender, because migrated data is verified by its log lines.
 */
package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.logging.LogManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * User folders of the persistence named by login name: the wizard warns of the irreversible migration, and its
 * execution moves the data to the accounts, which it creates.
 */
public class MigratePersistenceUserNameToIdTest
{
    @Test
    public void migrationCreatesTheAccountsAndMovesTheData() throws Exception
    {
        Path data = Files.createTempDirectory( "setup-usermigration" );
        Path users = data.resolve( "persistence/Users" );
        // alice gets a Profile with a language string and a three-byte binary file. bob gets an
        // empty folder, which still yields an account.
        Files.createDirectories( users.resolve( "alice/Profile" ) );
        Files.createDirectories( users.resolve( "bob" ) );
        Files.writeString( users.resolve( "alice/Profile/language.string" ), "de" );
        Files.write( users.resolve( "alice/Profile/picture.png" ), new byte[] { 1, 2, 3 } );
        SetupCalls.hostSettings( data.toString(), "remotegui,webserver" );
        System.setProperty( "example.steps", "usermigration" );
        List<String> log = new CopyOnWriteArrayList<>();
        // The list is safe to append to from the threads that log during execution while the test
        // thread reads it.
        LogManager.addLoggingAppender( event -> log.add( String.valueOf( event.getMessage() ) ) );

        Server server = ExampleHost.start();
        String init = SetupCalls.post( server, "initSetupWizard", "{}" );
        assertTrue( init.contains( "\"stepKey\":\"MigratePersistenceUserNameToID\"" ) && init.contains( "\"isOnlyExecuteWithMigration\":true" ), init );
        // The step takes an empty configuration. startExecution only starts the run, so the next
        // line waits for it to finish.
        SetupCalls.post( server, "startExecution", "{\"storage\":{\"configs\":[{\"stepKey\":\"MigratePersistenceUserNameToID\",\"jsonData\":\"{}\"}]}}" );
        SetupCalls.waitForSetupFinished();

        // Once the migration finishes, the whole Users folder is removed.
        assertFalse( Files.exists( users ) );
        assertNotNull( UserManager.getInstance().findActiveUserAccount( "system", "bob" ) );
        UserAccount alice = UserManager.getInstance().findActiveUserAccount( "system", "alice" );
        // The account ID appears in the log line, so the messages can only match after the account
        // was created and looked up.
        assertTrue( log.contains( "Account " + alice.getID() + " holds the user data {language=de}" ), log.toString() );
        // The three bytes written as picture.png come out as the binary data "picture".
        assertTrue( log.contains( "Account " + alice.getID() + " holds the binary data picture (3 bytes)" ), log.toString() );
        server.stop();
    }
}
