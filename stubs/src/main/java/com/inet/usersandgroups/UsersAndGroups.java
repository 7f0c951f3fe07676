// Stand-in for the host server's API: the ids of the built-in groups of the user and group manager.
package com.inet.usersandgroups;

import com.inet.id.GUID;

/**
 * The built-in groups.
 */
public class UsersAndGroups
{
    /**
     * The id of the group that every user belongs to; the same at every start.
     */
    public static final GUID GROUP_ALLUSERS = GUID.valueOf( "00000000-0000-0000-0000-000000000001" );
}
