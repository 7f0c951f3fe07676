package com.inet.setupwizard.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The unique key for the {@link SetupStep}s
 * 
 */
public class StepKey
{

    /**
     * This list holds keys of known steps which are already in use by the Setup Wizard. Therefore, this list should be
     * increased when implementing a new step of the Setup Wizard.
     * 
     * <p>
     * <em>NOTE:</em> If you just want to add a third party {@link SetupStep} to the Setup Wizard you don't have to
     * modify this list because your step will not conflict with other steps.
     * </p>
     */
    // TODO: Why not making this an enum? Is it used by 3rd party plugins?
    private static final List<String> reservedKeys = new ArrayList<String>()
    {

        {
            add( "failure" );
            add( "execution" );
            add( "overview" );
        }
    };

    private String key;

    /**
     * Creates a new step key. The key must be unique in the Setup.
     * 
     * @param keyValue
     *            - the nonempty key value
     */
    public StepKey( String keyValue )
    {
        // Checks run in this order, so a null key is reported before an empty one and both before
        // the reserved-name check.
        if( keyValue == null )
        {
            throw new IllegalArgumentException( "key must not be null" );
        }
        if( keyValue.isEmpty() )
        {
            throw new IllegalArgumentException( "key must not be empty" );
        }
        // Only the plain space character is tested here; the key is otherwise taken as given.
        if( keyValue.contains( " " ) )
        {
            throw new IllegalArgumentException( "key must not contain whitespaces" );
        }
        // Reserved names are matched exactly and case-sensitively against the list above.
        if( reservedKeys.contains( keyValue ) )
        {
            throw new IllegalArgumentException( String.format( "The name '%s' cannot be used as StepKey because it is reserved.", keyValue ) );
        }
        key = keyValue;
    }

    @Override
    public String toString()
    {
        return key;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // The hash depends only on key, so keys that are equal under equals always hash alike.
        result = prime * result + ( ( key == null ) ? 0 : key.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        // Exact class check: a subclass instance never equals a StepKey, even with the same key
        // text.
        if( getClass() != obj.getClass() )
            return false;
        StepKey other = (StepKey)obj;
        if( key == null )
        {
            if( other.key != null )
                return false;
        }
        else if( !key.equals( other.key ) )
            return false;
        return true;
    }
}
