// Stand-in for the host server's API: the groups and their permissions, kept in the properties file groups.properties of
// the data folder (system property host.dataDir, default data), one line a group: <group id>=<permission keys, separated
// by commas>. The file is read when the manager is first used and written on each change. The group of all users is
// always there, with no permission unless the file gives it some.
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The groups of users and the permissions that each grants its members.
 */
public class UserGroupManager
{
    private static final UserGroupManager INSTANCE = new UserGroupManager();

    private static final Logger LOGGER = LogManager.getLogger( "UsersAndGroups" );

    private final Map<GUID, Set<Permission>> groups = new LinkedHashMap<>();

    private final Path file = Paths.get( System.getProperty( "host.dataDir", "data" ), "groups.properties" );

    private UserGroupManager()
    {
        groups.put( UsersAndGroups.GROUP_ALLUSERS, new HashSet<>() );
        Properties saved = new Properties();
        if( Files.isRegularFile( file ) )
        {
            try( Reader reader = Files.newBufferedReader( file, StandardCharsets.UTF_8 ) )
            {
                saved.load( reader );
            }
            catch( IOException e )
            {
                throw new UncheckedIOException( e );
            }
        }
        saved.forEach( ( id, keys ) -> groups.put( GUID.valueOf( (String)id ), Arrays.stream( ((String)keys).split( "," ) ).map( String::trim )
                        .filter( key -> !key.isEmpty() ).map( Permission::valueOf ).collect( Collectors.toCollection( HashSet::new ) ) ) );
    }

    /**
     * @return the group manager
     */
    public static UserGroupManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * @param id the id of the group
     * @return the group, or null if there is none with this id
     */
    public synchronized UserGroupInfo getGroup( GUID id )
    {
        Set<Permission> permissions = groups.get( id );
        return permissions == null ? null : new UserGroupInfo( id, permissions );
    }

    /**
     * @return all groups
     */
    public synchronized List<UserGroupInfo> getGroups()
    {
        List<UserGroupInfo> result = new ArrayList<>();
        groups.forEach( ( id, permissions ) -> result.add( new UserGroupInfo( id, permissions ) ) );
        return result;
    }

    /**
     * Grants and withdraws permissions of a group.
     *
     * @param id the id of the group
     * @param permissionsToAdd the permissions that the group grants from now on
     * @param permissionsToRemove the permissions that the group no longer grants
     * @throws IllegalArgumentException if there is no group with this id
     * @throws UncheckedIOException if the file of the groups can't be written
     */
    public synchronized void updateGroupPermissions( GUID id, Collection<Permission> permissionsToAdd,
                                                     Collection<Permission> permissionsToRemove )
    {
        Set<Permission> permissions = groups.get( id );
        if( permissions == null )
        {
            throw new IllegalArgumentException( "No group with the id " + id );
        }
        permissions.addAll( permissionsToAdd );
        permissions.removeAll( permissionsToRemove );
        LOGGER.info( "Group " + id + " grants " + permissions );
        Properties saved = new Properties();
        groups.forEach( ( group, granted ) -> saved.setProperty( group.toString(), granted.stream().map( Permission::toString ).collect( Collectors.joining( "," ) ) ) );
        try
        {
            Files.createDirectories( file.toAbsolutePath().getParent() );
            try( Writer writer = Files.newBufferedWriter( file, StandardCharsets.UTF_8 ) )
            {
                saved.store( writer, null );
            }
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }
}
