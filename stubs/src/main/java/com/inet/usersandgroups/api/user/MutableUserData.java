// Stand-in for the host server's API: values of user fields, collected to be stored for a user account.
package com.inet.usersandgroups.api.user;

import com.inet.usersandgroups.api.UserField;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values of user fields that {@link UserManager} stores for an account.
 */
public class MutableUserData
{
    final Map<UserField<?>, Object> values = new LinkedHashMap<>();

    /**
     * @param <T> the type of the field's value
     * @param field the field
     * @param value its value
     */
    public <T> void put( UserField<T> field, T value )
    {
        values.put( field, value );
    }
}
