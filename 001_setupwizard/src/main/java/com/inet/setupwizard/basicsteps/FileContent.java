package com.inet.setupwizard.basicsteps;

import java.util.ArrayList;
import java.util.List;

/**
 * FileContent interface for multi-line fileContent changes.
 */
public class FileContent
{
    private List<String> lines;

    /**
     * Creates a new FileContent instance with given lines.
     * 
     * @param lines
     *            the lines.
     */
    public FileContent( List<String> lines )
    {
        if( lines == null )
        {
            throw new IllegalArgumentException( "list of lines must not be null" );
        }

        if( lines.contains( null ) )
        {
            throw new IllegalArgumentException( "list of lines must not contain null" );
        }
        // Copied, so later changes to the caller's list do not alter this content.
        this.lines = new ArrayList<>( lines );
    }

    /**
     * Replace all occurrences of 'target' with 'replacement' in all content lines.
     * 
     * @param target
     *            the target that should be replaced
     * @param replacement
     *            the replacement for the target
     */
    public void replace( String target, String replacement )
    {
        if( target == null )
        {
            throw new IllegalArgumentException( "target must not be null" );
        }

        if( replacement == null )
        {
            throw new IllegalArgumentException( "replacement must not be null" );
        }

        for( int i = 0; i < lines.size(); i++ )
        {
            String original = lines.get( i );
            // This is a literal replacement, not a regex. An empty target inserts the replacement
            // around every character, e.g. "ab" with "x" becomes "xaxbx".
            String replaced = original.replace( target, replacement );
            lines.set( i, replaced );
        }
    }

    /**
     * Get the lines of this content.
     * 
     * @return the lines.
     */
    public List<String> lines()
    {
        // Returns a copy; edits to it do not change this content.
        return new ArrayList<>( lines );
    }

}
