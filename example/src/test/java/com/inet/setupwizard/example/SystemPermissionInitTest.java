package com.inet.setupwizard.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.nio.file.Files;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The first setup of a product that registers the system permission step.
 */
public class SystemPermissionInitTest
{
    @Test
    public void firstSetupGrantsTheDefaultPermissionsToAllUsers() throws Exception
    {
        SetupCalls.hostSettings( Files.createTempDirectory( "setup-permissions" ).toString(), "remotegui,webserver" );
        System.setProperty( "example.steps", "permissions" );

        Server server = ExampleHost.start();
        SetupCalls.waitForSetupFinished();
        assertEquals( Set.of( Permission.valueOf( "guiaccess" ), Permission.valueOf( "userprofile" ) ),
                      UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUP_ALLUSERS ).getPermissions() );
        server.stop();
    }
}
