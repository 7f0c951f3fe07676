// Stand-in for the host server's API: a permission, known by its key.
package com.inet.permissions;

/**
 * A permission that groups and users can hold. Two permissions with the same key are equal.
 */
public final class Permission
{
    /**
     * Administrating the server and its configuration.
     */
    public static final Permission CONFIGURATION = valueOf( "configuration" );

    /**
     * Managing the users and groups.
     */
    public static final Permission USERMANAGER = valueOf( "usermanager" );

    private final String key;

    private Permission( String key )
    {
        this.key = key;
    }

    /**
     * @param key the key of the permission
     * @return the permission of that key
     */
    public static Permission valueOf( String key )
    {
        return new Permission( key );
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof Permission && key.equals( ((Permission)obj).key );
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public String toString()
    {
        return key;
    }
}
