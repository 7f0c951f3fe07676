package com.inet.setupwizard.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class is a container for all found {@link SetupStep}s.
 */
public class StepsRepository
{

    private List<SetupStep<?>> steps;

    /**
     * Creates a new steps repository from the given steps.
     * 
     * @param steps
     *            the steps which should be included.
     */
    public StepsRepository( List<SetupStep<?>> steps )
    {
        if( steps == null )
        {
            throw new IllegalArgumentException( "list of steps must not be null" );
        }
        // Rejecting null elements here keeps the stepKey() and getPriority() calls in the key
        // check and the comparator from meeting null.
        if( steps.contains( null ) )
        {
            throw new IllegalArgumentException( "list of steps must not contain null as element" );
        }
        // This must run before sorting. The comparator accepts equal priorities when keys match,
        // so duplicate keys would not be caught there.
        checkUniqueKeys( steps );
        // Sorts the caller's list in place and then stores a copy, so later changes to the
        // caller's list do not reach this repository.
        sortByPriority( steps );
        this.steps = new ArrayList<>( steps );
    }

    /**
     * Orders steps ascending by SetupStepPriority.compareTo, so index 0 is the first step. Two
     * different keys with equal priority abort with InternalError.
     */
    private void sortByPriority( List<SetupStep<?>> steps )
    {
        Collections.sort( steps, new Comparator<SetupStep<?>>()
        {

            public int compareSteps( SetupStep<?> o1, SetupStep<?> o2 )
            {
                int result = o1.getPriority().compareTo( o2.getPriority() );
                boolean equalResult = result == 0;
                if( equalResult && !o1.stepKey().equals( o2.stepKey() ) )
                {
                    // If equal result (=0) steps o1 and o2 have the same priority. As long as the steps also
                    // have same key (class) this is okay, but obviously two different steps should have different
                    // priorities
                    throw new InternalError( String.format( "Step-Priorities must be unique! Priority %s is used by %s and %s",
                                                            o1.getPriority().toString(),
                                                            o1.stepKey().toString(),
                                                            o2.stepKey().toString() ) );
                }
                return result;
            }

            @Override
            public int compare( SetupStep<?> o1, SetupStep<?> o2 )
            {
                return compareSteps( o1, o2 );
            }
        } );

    }

    private void checkUniqueKeys( List<SetupStep<?>> steps )
    {
        // E.g. keys [a, b, a, a]: removing one of each distinct key leaves [a, a], the surplus
        // occurrences.
        ArrayList<String> nonUniqueKeys = steps.stream().map( step -> step.stepKey().toString() ).collect( Collectors.toCollection(
                                                                                                                                     ArrayList::new ) );
        steps.stream().map( step -> step.stepKey().toString() ).distinct().forEach( s -> nonUniqueKeys.remove( s ) );

        if( !nonUniqueKeys.isEmpty() )
        {
            throw new InternalError( "all steps must have unique keys. non-unique: " + nonUniqueKeys.toString() );
        }
    }

    /**
     * Find out if a step exists for the given key.
     * 
     * @param stepKey
     *            - The key of the step to check for
     * @return {@code true} if there is a step for this key, {@code false} if not.
     */
    public boolean containsStep( StepKey stepKey )
    {
        if( stepKey == null )
        {
            throw new IllegalArgumentException( "stepKey must not be null" );
        }
        // Steps are compared by StepKey.equals, i.e. by key text.
        return steps.stream().anyMatch( step -> step.stepKey().equals( stepKey ) );
    }

    /**
     * Returns the first {@link SetupStep} that is managed by this {@link StepsRepository}.
     * 
     * @return the first step if this repository is not empty, else {@code null}.
     */
    public SetupStep<?> getFirstStep()
    {
        if( steps.size() > 0 )
        {
            return steps.get( 0 );
        }
        return null;
    }

    /**
     * Gets the step for a given step key.
     * 
     * @param <T>
     *            - the type of configuration, the step holds
     * @param stepKey
     *            - the key of the step to return
     * @return the step for the given key
     */
    @SuppressWarnings( "unchecked" )
    public <T extends StepConfiguration> SetupStep<T> getStep( StepKey stepKey )
    {
        if( containsStep( stepKey ) )
        {
            // get() cannot fail here because containsStep just found a match. The cast is
            // unchecked, so a wrong T only fails where the configuration is used.
            return (SetupStep<T>)steps.stream().filter( step -> step.stepKey().equals( stepKey ) ).findFirst().get();
        }
        throw new IllegalArgumentException( stepKey + " not found" );

    }

    /**
     * Returns a list of all {@link SetupStep}s that are managed by this {@link StepsRepository}.
     * 
     * @return a list of all known steps.
     */
    public List<SetupStep<?>> allSteps()
    {
        return new ArrayList<>( steps );
    }

    /**
     * Find the step following the provided step key. Note that this method does not perform any evaluations
     * about whether or not a found step should actually run.
     *
     * @param currentStepKey
     *            - the step key to determine the next step
     * @return the step following the provided step
     */
    public SetupStep<?> getNextStep( StepKey currentStepKey )
    {
        int current = indexOf( currentStepKey );

        if( current < 0 )
        {
            throw new IllegalArgumentException( String.format( "Cannot find a next step for %s", currentStepKey.toString() ) );
        }

        // The last step has no successor, e.g. with 3 steps index 2 throws.
        if( current >= steps.size() - 1 )
        {
            throw new IllegalArgumentException( String.format( "Cannot find a next step for %s", currentStepKey.toString() ) );
        }

        return steps.get( current + 1 );
    }

    /**
     * Keys are unique, so the first match is the only one; returns -1 when absent.
     */
    private int indexOf( StepKey stepKey )
    {
        for( int i = 0; i < steps.size(); i++ )
        {
            if( steps.get( i ).stepKey().equals( stepKey ) )
            {
                return i;
            }
        }
        return -1;
    }
}
