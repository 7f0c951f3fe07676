package com.inet.setupwizard.example;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A step that a test registers as a product would, before the host starts: pending until it is executed, with or
 * without a page, with or without a restart after its execution.
 */
public class TestStep extends SetupStep<EmptyStepConfig>
{
    private static int nextPriority = 9000;

    private final String key;

    private final boolean page;

    private final boolean restart;

    private final int priority = nextPriority++;

    private final CountDownLatch executed = new CountDownLatch( 1 );

    /**
     * Registers a new step at the plug-in manager.
     * @param key the step key
     * @param page whether the step has a page
     * @param restart whether the server must restart after the step
     * @return the step
     */
    static TestStep register( String key, boolean page, boolean restart )
    {
        TestStep step = new TestStep( key, page, restart );
        ServerPluginManager.getInstance().register( SetupStep.class, step );
        return step;
    }

    TestStep( String key, boolean page, boolean restart )
    {
        this.key = key;
        this.page = page;
        this.restart = restart;
    }

    /**
     * Waits until the setup wizard has checked its steps at start and done what it does by itself.
     */
    static void awaitSetupCheck()
    {
        for( ServerPluginManagerListener listener : ServerPluginManager.getInstance().get( ServerPluginManagerListener.class ) )
        {
            if( listener instanceof ExecutionChainCtrl )
            {
                ((ExecutionChainCtrl)listener).getCURRENT();
            }
        }
    }

    /**
     * @return true if the step was executed, waiting up to 20 seconds for it
     * @throws InterruptedException if interrupted
     */
    boolean awaitExecution() throws InterruptedException
    {
        return executed.await( 20, TimeUnit.SECONDS );
    }

    /**
     * @return true if the step was executed already
     */
    boolean isExecuted()
    {
        return executed.getCount() == 0;
    }

    @Override
    public StepKey stepKey()
    {
        return new StepKey( key );
    }

    @Override
    public String getStepDisplayName()
    {
        return key;
    }

    @Override
    public URL resourceURL( String resourcePath )
    {
        // any existing resource stands for the page
        return page && TEMPLATE_NAME.equals( resourcePath ) ? TestStep.class.getResource( "TestStep.class" ) : null;
    }

    @Override
    public boolean hasPendingTasks()
    {
        return !isExecuted();
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig stepConfig )
    {
        return restart;
    }

    @Override
    public void execute( EmptyStepConfig stepConfig, Map<String, String> otherParameters ) throws StepExecutionException
    {
        executed.countDown();
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return new SetupStepPriority( priority );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
    {
        return () -> key;
    }

    @Override
    public EmptyStepConfig updateConfiguration( StepConfigurationStorage storage, StepsRepository repository,
                                                EmptyStepConfig stepConfig, StepKey className )
    {
        return new EmptyStepConfig();
    }
}
