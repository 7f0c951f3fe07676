// Stand-in for the host server's API: the key of binary data that a user account holds.
package com.inet.usersandgroups.api.user;

/**
 * The key under which a user account holds binary data, e.g. a picture.
 */
public class BinaryDataKey
{
    private final String key;

    /**
     * @param key the name of the data
     */
    public BinaryDataKey( String key )
    {
        this.key = key;
    }

    @Override
    public String toString()
    {
        return key;
    }
}
