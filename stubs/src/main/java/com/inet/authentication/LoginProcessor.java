// Stand-in for the host server's API: the login of a user at a login source, which leads to the user's account.
package com.inet.authentication;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.List;

/**
 * A login at a login source. The login source names the user; the first login creates the user's account.
 */
public abstract class LoginProcessor
{
    /**
     * @param request the request of the login, or null if no request brings it; the stand-in reads no request
     */
    protected LoginProcessor( HttpServletRequest request )
    {
    }

    /**
     * @return the name of the login source
     */
    public abstract String getLoginSource();

    /**
     * @return the login name at the login source
     */
    public abstract String getLoginID();

    /**
     * @param role the name of a role
     * @return true if the web container counts the user in this role
     */
    public abstract boolean isWebUserInRole( String role );

    /**
     * @return the kind of account that a first login creates
     */
    public abstract UserAccountType getUserAccountType();

    /**
     * @return the id of the account that logs in with this login name at this login source; the account is created
     *         if there is none yet
     */
    public GUID getUserAccountID()
    {
        UserManager userManager = UserManager.getInstance();
        synchronized( userManager )
        {
            UserAccount account = userManager.findActiveUserAccount( getLoginSource(), getLoginID() );
            if( account == null )
            {
                account = userManager.createUserAccount( getUserAccountType(), new MutableUserData() );
                List<LoginSettings> settings = Collections.singletonList( new LoginSettings( getLoginSource(), getLoginID(), null ) );
                userManager.updateLoginSettings( account.getID(), settings, Collections.emptyList() );
            }
            return account.getID();
        }
    }
}
