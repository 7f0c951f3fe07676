package com.inet.setupwizard.servicemethods;

import com.inet.annotations.JsonData;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.execution.StepExecutionWarningsImpl;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Response for {@link InitSetupWizardServiceMethod}.
 *
 */
@JsonData
public class InitSetupWizardResponse
{

    /**
     * Booleans default to false; serverURL and currentWorkingDir stay null unless their setters
     * are called after construction.
     */
    private boolean isExecutionAlreadyStarted;

    private boolean hasPendingTasks;

    private boolean hasValidUUID;

    private boolean isUsingProxy;

    /**
     * Used only when the object is rebuilt from JSON.
     */
    private InitSetupWizardResponse()
    {
       // for JSON
    }

    private List<StepInfo> allSetupSteps;

    private String applicationName;

    private Set<StepExecutionWarningsImpl.Entry> postExecutionInfos;

    private String serverURL;

    /**
     * InitSetupWizardServiceMethod fills this with the path of the UUID file, and only for clients
     * whose UUID was invalid.
     */
    private String currentWorkingDir;

    /**
     * True only if the migration is unacknowledged, no pending step has a template and at least
     * one step will migrate. With no pending steps it is false.
     */
    private boolean isOnlyExecuteWithMigration;

    /**
     * @param isExecutionAlreadyStarted the execution has started
     * @param hasPendingTasks there are active setup steps
     * @param hasValidUUID true if the UUID passed by the client is valid
     * @param setupSteps the infos of the active setup steps
     * @param applicationName
     * @param postExecutionInfos
     * @param isOnlyExecuteWithMigration true if the migration was not acknowledged yet, no step has a template and at
     *            least one step will perform an irreversible migration
     */
    public InitSetupWizardResponse( boolean isExecutionAlreadyStarted, boolean hasPendingTasks, boolean hasValidUUID, List<StepInfo> setupSteps,
                                    String applicationName, Set<StepExecutionWarningsImpl.Entry> postExecutionInfos, boolean isOnlyExecuteWithMigration )
    {
        this.isExecutionAlreadyStarted = isExecutionAlreadyStarted;
        this.hasPendingTasks = hasPendingTasks;
        this.hasValidUUID = hasValidUUID;
        this.allSetupSteps = setupSteps;
        this.applicationName = applicationName;
        this.isOnlyExecuteWithMigration = isOnlyExecuteWithMigration;
        // A null set becomes an empty set, so getPostExecutionInfos never returns null.
        this.postExecutionInfos = postExecutionInfos == null ? Collections.emptySet() : postExecutionInfos;
        // Proxy detection is set later through setUsingProxy, and only for authorized clients.
        this.isUsingProxy = false;
    }

    public boolean isUsingProxy()
    {
        return isUsingProxy;
    }

    public void setUsingProxy( boolean isUsingProxy )
    {
        this.isUsingProxy = isUsingProxy;
    }

    /**
     * @param serverURL The server URL from the config key {@link ConfigKey#SERVER_URL}
     */
    public void setServerURL( String serverURL )
    {
        this.serverURL = serverURL;
    }

    public boolean isExecutionAlreadyStarted()
    {
        return isExecutionAlreadyStarted;
    }

    public boolean hasPendingTasks()
    {
        return hasPendingTasks;
    }

    public boolean hasValidUUID()
    {
        return hasValidUUID;
    }

    public List<StepInfo> allSetupSteps()
    {
        return allSetupSteps;
    }

    public String applicationName()
    {
        return applicationName;
    }

    /**
     * @return the set with the post execution information message entries, possibly empty
     */
    public Set<StepExecutionWarningsImpl.Entry> getPostExecutionInfos()
    {
        return postExecutionInfos;
    }

    /**
     * @return the current working dir
     */
    public String getCurrentWorkingDir()
    {
        return currentWorkingDir;
    }

    /**
     * @param currentWorkingDir set the current working dir
     */
    public void setCurrentWorkingDir( String currentWorkingDir )
    {
        this.currentWorkingDir = currentWorkingDir;
    }

    @JsonData
    public static class StepInfo
    {

        private String stepKey;

        private String name;

        /**
         * The {@link StepConfigurationStorage.StepConfigurationStorageEntry} with the configuration of the step.
         */
        private StepConfigurationStorage.StepConfigurationStorageEntry storage;

        private boolean hasTemplate;

        /**
         * Only for JSON deserialization.
         */
        private StepInfo()
        {
            // for JSON
        }

        /**
         * @param stepKey see {@link SetupStep#stepKey()}
         * @param name see {@link SetupStep#getStepDisplayName()}
         * @param storage {@link StepConfigurationStorage.StepConfigurationStorageEntry}
         * @param hasTemplate whether the step has an explicit wizard page
         */
        public StepInfo( String stepKey, String name, StepConfigurationStorage.StepConfigurationStorageEntry storage, boolean hasTemplate )
        {
            this.stepKey = stepKey;
            this.name = name;
            this.storage = storage;
            this.hasTemplate = hasTemplate;
        }

        public String getStepKey()
        {
            return stepKey;
        }

        /**
         * @return {@link StepConfigurationStorage.StepConfigurationStorageEntry}
         */
        public StepConfigurationStorage.StepConfigurationStorageEntry getStorage()
        {
            return storage;
        }

    }

}
