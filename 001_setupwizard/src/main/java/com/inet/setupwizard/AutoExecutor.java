package com.inet.setupwizard;

import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.execution.SetupStepsExecutor;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;

import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BooleanSupplier;

/**
 * Executes all pending setup steps automatically if they require no user configuration.
 */
public class AutoExecutor
{

    private SetupStepsExecutor executor;

    private StepsRepository steps;

    private ExecutionChainCtrl chainCtrl;

    private BooleanSupplier isRestoreRunning = () -> false;

    /**
     * Inits the auto executor.
     *
     * @param executor for starting the setup step execution
     * @param steps which we have to execute
     * @param chainCtrl providing the all active steps
     * @param isRestoreRunning supplier returning whether an active restore requires automatic execution
     */
    void init( SetupStepsExecutor executor, StepsRepository steps, ExecutionChainCtrl chainCtrl,
               BooleanSupplier isRestoreRunning )
    {
        this.executor = executor;
        this.steps = steps;
        this.chainCtrl = chainCtrl;
        // A null supplier falls back to "no restore running", keeping getAsBoolean safe to call.
        this.isRestoreRunning = isRestoreRunning == null ? () -> false : isRestoreRunning;
    }

    /**
     * Executes all active setup steps if none of them needs user configuration. However if any of the
     * steps requires a server restart, then the auto executor will not execute any steps.
     *
     * @return true if there is nothing to do or the execution was attempted,
     * false if some steps are not auto-configurable
     */
    public boolean autoExecute()
    {
        List<SetupStep<?>> setupSteps = chainCtrl.getAllActiveSteps( false );
        if( setupSteps.isEmpty() )
        {
            SetupWizardPlugin.LOGGER.info( "[Auto-Execute] Nothing to do." );
            return true;
        }
        else
        {
            boolean restoreRunning = isRestoreRunning.getAsBoolean();
            // An active restore or the system property setupautoexecution=true (case-insensitive)
            // forces execution. It also makes executeSteps ignore restart requirements.
            boolean forceExecution = restoreRunning
                               || System.getProperty( "setupautoexecution", "false" ).equalsIgnoreCase( "true" );
            // Without the override, steps run only if none has a template and no irreversible
            // migration is pending or all were already acknowledged.
            if( forceExecution || (noTemplates( setupSteps ) && noUnconfirmedIrreversibleMigration( setupSteps )) )
            {
                if( restoreRunning )
                {
                    SetupWizardPlugin.LOGGER.info( "[Auto-Execute] Active restore requires automatic setup execution." );
                }
                executeSteps( setupSteps, forceExecution );
                return true;
            }
            SetupWizardPlugin.LOGGER.info( "[Auto-Execute] Cannot auto-execute because some steps are not auto-configurable." );
            return false;
        }
    }

    /**
     * Returns true when execution may proceed: the user already acknowledged, or no step reports
     * an irreversible migration. Returns false at the first step that does.
     */
    private boolean noUnconfirmedIrreversibleMigration( List<SetupStep<?>> setupSteps )
    {
        // Check if user already confirmed irreversible migrations
        if( chainCtrl.getCURRENT().performIrreversibleMigrationAcknowledged() )
        {
            return true;
        }

        // A throwaway storage, so probing configurations leaves nothing behind in the storage used
        // for execution.
        StepConfigurationStorage dummy = new StepConfigurationStorage();
        for( final SetupStep step : setupSteps )
        {
            if( hasIrreversibleMigration( step, dummy ) )
            {
                SetupWizardPlugin.LOGGER.info(
                        String.format(
                                       "[Auto-Execute] Step %s will perform irreversible migration - user must confirm first.",
                                       step.stepKey().toString() ) );
                return false;
            }
        }
        return true;
    }

    private <T extends StepConfiguration> boolean hasIrreversibleMigration( SetupStep<T> step, StepConfigurationStorage dummy )
    {
        T stepConfiguration = step.updateConfiguration( dummy, steps, null, null );
        return step.willPerformIrreversibleMigration( stepConfiguration );
    }

    private boolean noTemplates( List<SetupStep<?>> steps )
    {
        return steps.stream().allMatch( s -> !s.hasTemplate() );
    }

    private void executeSteps( List<SetupStep<?>> setupSteps, boolean forceExecution )
    {
        StepConfigurationStorage storage = new StepConfigurationStorage();
        for( SetupStep<?> setupStep : setupSteps )
        {
            // Stops at the first step needing a restart. Nothing is executed and the partly filled
            // storage is discarded.
            boolean noRestart = tryStoreStep( setupStep, storage, forceExecution );
            if( !noRestart )
            {
                SetupWizardPlugin.LOGGER.info( String.format( "[Auto-Execute] Step %s requires a restart - Auto-execution skipped.",
                                                              setupStep.stepKey().toString() ) );
                return;
            }
        }

        try
        {
            long now = System.currentTimeMillis();
            // running any other execution?
            // wait but not longer than 5 seconds for other execution
            while( !ForkJoinPool.commonPool().isQuiescent() && System.currentTimeMillis() < now + 5000 )
            {
                try
                {
                    Thread.sleep( 100 );
                }
                catch( InterruptedException e )
                {
                    SetupWizardPlugin.LOGGER.fatal( e );
                }
            }
            SetupWizardPlugin.LOGGER.info( "[Auto-Execute] Auto-Execute all pending setup steps." );
            executor.startExecution( storage );
            SetupWizardPlugin.LOGGER.info( "[Auto-Execute] Auto-Execute started." );
        }
        catch( IllegalStateException e )
        {
            SetupWizardPlugin.LOGGER.warn( "[Auto-Execute] Execution was already started - nothing to do." );
        }
    }

    private <T extends StepConfiguration> boolean tryStoreStep( SetupStep<T> step, StepConfigurationStorage storage, boolean forceExecution )
    {
        T stepConfiguration = step.updateConfiguration( storage, steps, null, null );

        // check if the step requires a server restart, if so we are not able to execute the chain
        // automatically
        if( !forceExecution && step.doesRequireToRestartServerAfterExecution( stepConfiguration ) )
        {
            return false;
        }

        storage.add( step.stepKey(), stepConfiguration );
        return true;
    }
}
