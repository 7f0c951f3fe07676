// Stand-in for the host server's API: a version number such as 26.10.199.
package com.inet.shared.utils;

/**
 * A version of numbers separated by dots. Missing parts count as 0, so 26.10 is as high as 26.10.0.
 */
public class Version
{
    private final String text;

    private final int[] parts;

    /**
     * @param version the version text
     * @throws IllegalArgumentException if a part is no number
     */
    public Version( String version )
    {
        text = version.trim();
        String[] split = text.split( "\\." );
        parts = new int[split.length];
        for( int i = 0; i < split.length; i++ )
        {
            parts[i] = Integer.parseInt( split[i] );
        }
    }

    /**
     * @param other the version to compare with
     * @return true if this version is higher
     */
    public boolean isHigherThan( Version other )
    {
        return compare( other ) > 0;
    }

    /**
     * @param other the version to compare with
     * @return true if this version is higher or the same
     */
    public boolean isHigherOrEquals( Version other )
    {
        return compare( other ) >= 0;
    }

    /**
     * @return the first number of the version
     */
    public int getMajor()
    {
        return parts[0];
    }

    private int compare( Version other )
    {
        for( int i = 0; i < Math.max( parts.length, other.parts.length ); i++ )
        {
            int result = Integer.compare( i < parts.length ? parts[i] : 0, i < other.parts.length ? other.parts[i] : 0 );
            if( result != 0 )
            {
                return result;
            }
        }
        return 0;
    }

    /**
     * @return the version text
     */
    @Override
    public String toString()
    {
        return text;
    }
}
