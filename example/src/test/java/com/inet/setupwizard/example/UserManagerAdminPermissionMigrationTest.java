package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * An update from an older version: the groups that administrate the server get the user manager permission.
 */
public class UserManagerAdminPermissionMigrationTest
{
    @Test
    public void updateGrantsTheUserManagerPermissionToAdministratingGroups() throws Exception
    {
        Path data = Files.createTempDirectory( "setup-update" );
        Files.writeString( data.resolve( "configuration.properties" ), "setupLastMigratedPluginVersions={\"inetcore\":\"24.4\"}\n" );
        // as the older version left the groups: an administrating group
        String admins = "6f1d0c1e-3c5a-4c3e-9a51-2b8e0f6d7a10";
        Files.writeString( data.resolve( "groups.properties" ), admins + "=configuration\n" );
        SetupCalls.hostSettings( data.toString(), "remotegui,webserver" );
        System.setProperty( "example.steps", "permissions" );

        Server server = ExampleHost.start();
        SetupCalls.waitForSetupFinished();
        assertEquals( Set.of( Permission.CONFIGURATION, Permission.USERMANAGER ),
                      UserGroupManager.getInstance().getGroup( GUID.valueOf( admins ) ).getPermissions() );
        Properties saved = new Properties();
        try( Reader reader = Files.newBufferedReader( data.resolve( "groups.properties" ) ) )
        {
            saved.load( reader );
        }
        assertEquals( Set.of( "configuration", "usermanager" ), Set.of( saved.getProperty( admins ).split( "," ) ) );
        server.stop();
    }
}
