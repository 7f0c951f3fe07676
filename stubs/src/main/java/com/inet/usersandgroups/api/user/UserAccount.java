// Stand-in for the host server's API: a user account of the user manager.
package com.inet.usersandgroups.api.user;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.UserField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user account with its login settings, the values of its user fields and its binary data, kept by the
 * {@link UserManager}.
 */
public class UserAccount
{
    private final GUID id = new GUID();

    final UserAccountType type;

    final List<LoginSettings> loginSettings = new ArrayList<>();

    final Map<UserField<?>, Object> values = new HashMap<>();

    final Map<BinaryDataKey, byte[]> binaryData = new HashMap<>();

    UserAccount( UserAccountType type )
    {
        this.type = type;
    }

    /**
     * @return the id of the account
     */
    public GUID getID()
    {
        return id;
    }
}
