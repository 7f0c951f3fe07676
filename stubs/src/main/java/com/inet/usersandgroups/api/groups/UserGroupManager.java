// Stand-in for the host server's API: the groups and their permissions, kept in memory. It starts with the group of
// all users, which holds no permission.
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The groups of users and the permissions that each grants its members.
 */
public class UserGroupManager
{
    private static final UserGroupManager INSTANCE = new UserGroupManager();

    private static final Logger LOGGER = LogManager.getLogger( "UsersAndGroups" );

    private final Map<GUID, Set<Permission>> groups = new LinkedHashMap<>();

    private UserGroupManager()
    {
        groups.put( UsersAndGroups.GROUP_ALLUSERS, new HashSet<>() );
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
    }
}
