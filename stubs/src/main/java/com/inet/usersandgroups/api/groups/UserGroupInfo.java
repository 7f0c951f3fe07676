// Stand-in for the host server's API: what the user group manager tells of a group at the time it is asked.
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;
import com.inet.permissions.Permission;

import java.util.Set;

/**
 * A group as it was when the {@link UserGroupManager} handed it out; later changes don't show in it.
 */
public class UserGroupInfo
{
    private final GUID id;

    private final Set<Permission> permissions;

    UserGroupInfo( GUID id, Set<Permission> permissions )
    {
        this.id = id;
        this.permissions = Set.copyOf( permissions );
    }

    /**
     * @return the id of the group
     */
    public GUID getID()
    {
        return id;
    }

    /**
     * @return the permissions that the group grants its members
     */
    public Set<Permission> getPermissions()
    {
        return permissions;
    }
}
