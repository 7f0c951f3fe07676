package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.nio.file.Files;
import java.nio.file.Path;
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
        SetupCalls.hostSettings( data.toString(), "remotegui,webserver" );
        System.setProperty( "example.steps", "permissions" );
        // as the older version left the groups
        UserGroupManager groups = UserGroupManager.getInstance();
        groups.updateGroupPermissions( UsersAndGroups.GROUP_ALLUSERS, Set.of( Permission.CONFIGURATION ), Set.of() );

        Server server = ExampleHost.start();
        SetupCalls.waitForSetupFinished();
        assertEquals( Set.of( Permission.CONFIGURATION, Permission.USERMANAGER ), groups.getGroup( UsersAndGroups.GROUP_ALLUSERS ).getPermissions() );
        server.stop();
    }
}
