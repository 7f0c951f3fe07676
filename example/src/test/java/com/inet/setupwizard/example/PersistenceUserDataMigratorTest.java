/*
 * Runs the persistence user-data migration at start, for a product whose step creates no accounts.
 * Three user folders each hold a language string equal to their own name. Only bob has a login
 * account, and bob's folder also holds a file that no migrator handles. The test registers a
 * language migrator and the step itself, with an avatar facade that has nothing to migrate, then
 * starts the host with automatic execution. The checks are that alice's folder is dropped without
 * an account, that Scheduler's data reaches the master account, and that only bob's unhandled file
 * is left.
 */
package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.basicsteps.persistence.user.AvatarMigratorFacade;
import com.inet.setupwizard.basicsteps.persistence.user.MigratePersistenceUserNameToIdStep;
import com.inet.setupwizard.basicsteps.persistence.user.PersistenceUserFolderMigrator;
import com.inet.setupwizard.basicsteps.persistence.user.migrators.StringPersistenceValueToUserFieldMigrator;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The user data migration of a product that creates no accounts: a folder whose name has no account is dropped, the
 * scheduler's folder goes to the master account, and files that no migrator takes stay where they are.
 */
public class PersistenceUserDataMigratorTest
{
    @Test
    public void foldersWithoutAccountAreDroppedAndUnmigratedFilesStay() throws Exception
    {
        Path data = Files.createTempDirectory( "setup-usermigration-noaccounts" );
        Path users = data.resolve( "persistence/Users" );
        // Each language string holds the folder's own name, so a log line shows which folder's
        // data reached which account.
        for( String user : List.of( "alice", "bob", "Scheduler" ) )
        {
            Files.createDirectories( users.resolve( user + "/Profile" ) );
            Files.writeString( users.resolve( user + "/Profile/language.string" ), user );
        }
        // No registered migrator takes notes.txt, so it must survive the migration.
        Files.writeString( users.resolve( "bob/notes.txt" ), "no migrator for this" );
        SetupCalls.hostSettings( data.toString(), "remotegui,webserver" );
        // With automatic execution the step runs at start without the wizard.
        System.setProperty( "setupautoexecution", "true" );
        UserManager userManager = UserManager.getInstance();
        UserAccount bob = userManager.createUserAccount( UserAccountType.Standard, new MutableUserData() );
        // Only bob gets a login, under "system" with the name "bob". alice has no account to
        // receive her folder.
        userManager.updateLoginSettings( bob.getID(), List.of( new LoginSettings( "system", "bob", null ) ), List.of() );
        List<String> log = new CopyOnWriteArrayList<>();
        LogManager.addLoggingAppender( event -> log.add( String.valueOf( event.getMessage() ) ) );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Maps the file Profile/language.string to the user field "language", which produces the
        // {language=...} in the log lines.
        spm.register( PersistenceUserFolderMigrator.class,
                      new StringPersistenceValueToUserFieldMigrator( Paths.get( "Profile", "language.string" ), new UserField<>( "language" ) ) );
        // The step is constructed with false and with an avatar facade that reports no avatars and
        // does nothing when asked to migrate.
        spm.register( SetupStep.class, new MigratePersistenceUserNameToIdStep( false, new AvatarMigratorFacade()
        {
            @Override
            public boolean haveAvatarToMigrate()
            {
                return false;
            }

            @Override
            public void migrateAvatar( UserManager manager )
            {
            }
        } ) );

        Server server = ExampleHost.start();
        SetupCalls.waitForSetupFinished();

        // No account is created for alice, and her folder is deleted together with its data.
        assertNull( userManager.findActiveUserAccount( "system", "alice" ) );
        assertFalse( Files.exists( users.resolve( "alice" ) ) );
        assertTrue( log.contains( "Account " + bob.getID() + " holds the user data {language=bob}" ), log.toString() );
        // The Scheduler folder has no system login, but its data lands in the master account,
        // looked up as login "Master" under "master".
        UserAccount master = userManager.findActiveUserAccount( "master", "Master" );
        assertNotNull( master );
        assertTrue( log.contains( "Account " + master.getID() + " holds the user data {language=Scheduler}" ), log.toString() );
        // The walk stream holds open directory handles, so try-with-resources closes it.
        try( var left = Files.walk( users ) )
        {
            // After sorting, exactly Users, bob and bob/notes.txt remain, so bob/Profile and every
            // other user folder were removed.
            assertEquals( List.of( users, users.resolve( "bob" ), users.resolve( "bob/notes.txt" ) ), left.sorted().toList() );
        }
        server.stop();
    }
}
