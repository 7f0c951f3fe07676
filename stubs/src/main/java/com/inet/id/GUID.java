// Stand-in for the host server's API: the id of a user, group or other object.
package com.inet.id;

import java.util.UUID;

/**
 * A globally unique id.
 */
public final class GUID
{
    private final UUID id;

    /**
     * Creates a new random id.
     */
    public GUID()
    {
        id = UUID.randomUUID();
    }

    private GUID( UUID id )
    {
        this.id = id;
    }

    /**
     * @param id the id as {@link #toString()} writes it
     * @return the id
     * @throws IllegalArgumentException if the text is no id
     */
    public static GUID valueOf( String id )
    {
        return new GUID( UUID.fromString( id ) );
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof GUID && id.equals( ((GUID)obj).id );
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id.toString();
    }
}
