// Stand-in for the host server's API: the kinds of user accounts.
package com.inet.usersandgroups.api.user;

/**
 * The kind of a user account.
 */
public enum UserAccountType
{
    /**
     * A user who logs in.
     */
    Standard,

    /**
     * The account of users who are not logged in.
     */
    Guest,

    /**
     * An account that administrates the server.
     */
    Administrator
}
