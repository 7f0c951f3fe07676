// Stand-in for the host server's API: a field of the data of a user account.
package com.inet.usersandgroups.api;

/**
 * A field of the data of a user account, e.g. a setting that a plug-in keeps for each user.
 *
 * @param <T> the type of the field's value
 */
public class UserField<T>
{
    private final String key;

    /**
     * @param key the key of the field
     */
    public UserField( String key )
    {
        this.key = key;
    }

    @Override
    public String toString()
    {
        return key;
    }
}
