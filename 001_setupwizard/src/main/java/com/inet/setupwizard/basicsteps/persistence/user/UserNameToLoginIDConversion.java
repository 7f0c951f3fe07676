package com.inet.setupwizard.basicsteps.persistence.user;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccountType;

import java.util.ArrayList;
import java.util.List;

/**
 * Add conversion steps to login ids from name only user logins.
 */
public class UserNameToLoginIDConversion
{
    private List<LoginSettings> loginSettings = new ArrayList<>();
    private UserAccountType accountType;
    private boolean guestAccount;

    /**
     * Initialize by name of user folder
     *
     * @param userFolderName from persitence
     */
    public UserNameToLoginIDConversion( String userFolderName )
    {
        if( userFolderName == null || userFolderName.trim().isEmpty() )
        {
            accountType = UserAccountType.Standard;
            return;
        }

        // Case-insensitive match against the configured guest user name, or its default if none is
        // set.
        if( userFolderName.equalsIgnoreCase( ConfigurationManager.getInstance() //
            .getCurrent() //
            .get( ConfigKey.PERMISSION_GUEST_USERNAME.getKey(), ConfigKey.PERMISSION_GUEST_USERNAME.getDefault() ) ) )
        {
            accountType = UserAccountType.Guest;
            // Guest is added before "system", so lookups try the guest login source first.
            loginSettings.add( new LoginSettings( "guest", userFolderName, null ) );
            guestAccount = true;
        }
        else
        {
            accountType = UserAccountType.Standard;
        }

        // Every non-blank name gets a "system" login setting, the guest one included.
        loginSettings.add( new LoginSettings( "system", userFolderName, null ) );
    }

    /**
     * @return the loginSettings
     */
    public List<LoginSettings> settings()
    {
        // Returns the internal list, so callers see and cause later changes.
        return loginSettings;
    }

    /**
     * @return the accountType
     */
    public UserAccountType type()
    {
        return accountType;
    }

    /**
     * @return true if the name is known as guest account name
     */
    public boolean isGuest()
    {
        return guestAccount;
    }
}
