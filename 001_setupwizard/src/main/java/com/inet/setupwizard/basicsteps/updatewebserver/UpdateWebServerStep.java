package com.inet.setupwizard.basicsteps.updatewebserver;

import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.BasicStepPriorities;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaData;
import com.inet.setupwizard.basicsteps.webserver.ProxySetupMetaDataReader;

import java.util.Map;

/**
 * Update the WebServer Installation.
 * This step updates the configuration of a proxy server, if one is present.
 */
public abstract class UpdateWebServerStep extends SetupStep<EmptyStepConfig> {

    public static final StepKey KEY = new StepKey("updateproxy");

    /** {@inheritDoc} */
    @Override
    public StepKey stepKey() {
        return KEY;
    }

    @Override
    public String getStepDisplayName()
    {
        return SetupWizardPlugin.MSG.getMsg("updateproxy.displayName");
    }

    /**
     * Checks, if proxy is installed.
     * A proxy is installed, if the {@code ProxySetupMetaData} entry exists with a non-standalone proxy type.
     * @param metaDataReader reader for proxy meta data
     * @return true, if proxy is installed, false, otherwise
     * @throws IllegalArgumentException if {@code metaDataReader} is {@code null}
     */
    protected boolean isProxyInstalled( ProxySetupMetaDataReader metaDataReader ) {
        if( metaDataReader == null ) {
            throw new IllegalArgumentException( "metaDataReader must not be null" );
        }
        ProxySetupMetaData metaData = metaDataReader.read();
        // Absent metadata or the type "standalone" counts as no proxy; equals is called on
        // getProxyType, so a null type would throw.
        return !(metaData == null || metaData.getProxyType().equals( "standalone" ));
    }

    /** {@inheritDoc} */
    @Override
    public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig stepConfiguration )
    {
        // Updating the proxy never requires a server restart.
        return false;
    }

    @Override
    public SetupStepPriority getPriority() {
        return BasicStepPriorities.UPDATE_WEBSERVER;
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig ) {
        // The message is looked up each time the getter is called, not when this method runs.
        return () -> SetupWizardPlugin.MSG.getMsg("updateproxy.executionMessage");
    }

    @Override
    public EmptyStepConfig updateConfiguration( StepConfigurationStorage storage, StepsRepository repository, EmptyStepConfig oldConfig, StepKey triggeredByStep ) {
        // The step has no settings; a fresh empty config is returned regardless of the old config
        // or the triggering step.
        return new EmptyStepConfig();
    }

    /**
     * Subclasses do the actual proxy update. AdditionalActionRequiredException becomes a warning
     * instead of a failed step, while StepExecutionException propagates to the caller.
     */
    public abstract void execute0( EmptyStepConfig stepConfig ) throws StepExecutionException, AdditionalActionRequiredException;

    /** {@inheritDoc} */
    @Override
    public void execute( EmptyStepConfig stepConfig, Map<String, String> executionResults ) throws StepExecutionException {
        try {
            execute0( stepConfig );
        } catch( AdditionalActionRequiredException ex ) {
            // The metadata is dropped before the warning is recorded, and the step then completes
            // normally without rethrowing.
            deleteProxyMetaData();
            addStepExecutionWarningForProxyUpdateError( ex );
        }

    }

    /**
     * Static, so it can be called without a step instance; the exception message fills the
     * argument of the updateproxy.errorMessage.moreActions text.
     */
    public static void addStepExecutionWarningForProxyUpdateError( AdditionalActionRequiredException ex ) {
        StepExecutionWarnings.get().error( () -> SetupWizardPlugin.MSG.getMsg( "updateproxy.errorMessage.moreActions", ex.getMessage() ) );
    }

    /**
     * Deletes the stored proxy meta data.
     */
    protected abstract void deleteProxyMetaData();

}
