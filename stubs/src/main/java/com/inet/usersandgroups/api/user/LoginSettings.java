// Stand-in for the host server's API: how a user account logs in: a login source and the login name there.
package com.inet.usersandgroups.api.user;

/**
 * A way to log in to a user account: the login source (e.g. "system", "guest") and the login name at that source.
 */
public class LoginSettings
{
    private final String loginSource;

    private final String loginID;

    /**
     * @param loginSource the name of the login source
     * @param loginID the login name at that source
     * @param password the password at that source, or null if the source checks none; the stand-in checks no
     *            passwords and keeps none
     */
    public LoginSettings( String loginSource, String loginID, String password )
    {
        this.loginSource = loginSource;
        this.loginID = loginID;
    }

    /**
     * @return the name of the login source
     */
    public String getLoginSource()
    {
        return loginSource;
    }

    /**
     * @return the login name at the login source
     */
    String getLoginID()
    {
        return loginID;
    }

    @Override
    public String toString()
    {
        return loginSource + ":" + loginID;
    }
}
