// Stand-in for the setup step of the host's plug-in store client (keyed UpdatePluginsStep): the example registers it
// when pluginstore.client is loaded. The plug-ins to update are given in the configuration key pluginsToUpdate.
package com.inet.setupwizard.example;

import com.inet.config.ConfigurationManager;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;

import java.util.Map;

/**
 * The plug-in store client's step: it has work while plug-ins wait for their update, which takes a restart. The
 * plug-ins that wait are named, comma-separated, in the configuration key {@value #PLUGINS_TO_UPDATE}; executing the
 * step applies the updates and clears the key.
 */
public class UpdatePluginsStep extends SetupStep<EmptyStepConfig>
{
    /**
     * The configuration key that names the plug-ins waiting for their update.
     */
    static final String PLUGINS_TO_UPDATE = "pluginsToUpdate";

    @Override
    public StepKey stepKey()
    {
        return new StepKey( "UpdatePluginsStep" );
    }

    @Override
    public String getStepDisplayName()
    {
        return "Update plugins";
    }

    @Override
    public boolean hasPendingTasks()
    {
        return !ConfigurationManager.getInstance().getCurrent().get( PLUGINS_TO_UPDATE, "" ).isEmpty();
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig stepConfig )
    {
        return true;
    }

    @Override
    public void execute( EmptyStepConfig stepConfig, Map<String, String> otherParameters )
    {
        // the updated plug-ins are loaded at the next start
        ConfigurationManager.getInstance().getCurrent().put( PLUGINS_TO_UPDATE, null );
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return new SetupStepPriority( 1 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
    {
        return () -> "Updating the plugins";
    }

    @Override
    public EmptyStepConfig updateConfiguration( StepConfigurationStorage storage, StepsRepository repository,
                                                EmptyStepConfig stepConfig, StepKey changedStep )
    {
        return new EmptyStepConfig();
    }
}
