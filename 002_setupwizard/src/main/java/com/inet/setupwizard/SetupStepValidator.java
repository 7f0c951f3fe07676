package com.inet.setupwizard;

import static com.inet.setupwizard.SetupWizardPlugin.LOGGER;
import static com.inet.setupwizard.SetupWizardPlugin.MSG;

import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepConfigurationStorage.StepConfigurationStorageEntry;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.execution.SetupExecutionController;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl.SetupExecutionChain;
import com.inet.setupwizard.servicemethods.StepResponse;
import com.inet.setupwizard.servicemethods.ValidateAllStepsResponse;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class SetupStepValidator {

    private SetupExecutionController executor;

    private StepsRepository repository;

    private ExecutionChainCtrl chainCtrl;

    public SetupStepValidator(StepsRepository repository, SetupExecutionController executor, ExecutionChainCtrl chainCtrl) {
        super();
        this.repository = repository;
        this.executor = executor;
        this.chainCtrl = chainCtrl;
    }

    /**
     * Validate the step identified by the key
     *
     * @param currentStep the key of the step whose configuration is sent in {@code stepConfig}
     * @param stepConfig the corresponing step configuration
     * @return The response object
     */
    public <T extends StepConfiguration> StepResponse validateStep(@Nonnull StepKey currentStep, @Nonnull StepConfigurationStorage stepConfig) {
        // The @Nonnull annotations are not enforced at runtime, hence these explicit checks.
        if (stepConfig == null) {
            throw new IllegalArgumentException("Storage is null");
        }
        if (currentStep == null) {
            throw new IllegalArgumentException("currentStep is null");
        }

        // While execution runs, nothing is validated; the client only receives the signalExecute
        // response.
        if (executor.isExecuting()) {
            return new StepResponse("signalExecute");
        }

        SetupStep step = repository.getStep(currentStep);
        // Assumes the storage holds an entry for currentStep and the repository knows that key.
        StepConfigurationStorageEntry storeEntry = stepConfig.get(currentStep);
        T config = (T)storeEntry.stepConfiguration(step.getDataType());
        SetupStepProblems problems = step.findProblemsWithConfig(config);
        // The typed config is written back even when errors are found, so the response carries it
        // either way.
        storeEntry.setStepConfiguration(config);

        // With errors present, the following steps are not revalidated and no execution info
        // message is set.
        if (problems != null && problems.hasErrors()) {
            storeEntry.setProblems(problems);
            return new StepResponse(stepConfig, true);
        }

        //problems are warnings or empty
        storeEntry.setProblems(problems);
        // Only error-free configs get this far, so only they trigger adaptation of the following
        // steps. problems may still be null here, unlike the empty object stored for following
        // steps.
        storeEntry.setExecutionInfoMessage(step.getExecutionInfoMessage(config));
        List<String> infoMessages = validateFollowingSteps(currentStep, stepConfig);
        return new StepResponse(stepConfig, infoMessages);
    }

    /**
     * When the configuration of one step has changes then this method will be called to give
     * all steps after that step the chance to adapt their configurations
     *
     * @param step the step with the modified configuration
     * @returns a list of messages that can be shown to the user
     */
    private List<String> validateFollowingSteps(StepKey step, StepConfigurationStorage stepConfig) {
        List<String> updatedStepMessages = new ArrayList<>();
        // Only entries after the changed step are revisited, in storage order. The changed step's
        // key is passed on so each update knows what triggered it.
        for (StepConfigurationStorageEntry storeEntry: stepConfig.entriesAfter(step)) {
            SetupStep followingStep = repository.getStep(storeEntry.stepKey());
            StepConfiguration followingConfig = stepConfig.get(storeEntry.stepKey()).stepConfiguration(followingStep.getDataType());

            // A change is detected by comparing hash codes before and after updateConfiguration.
            // This depends on hashCode covering the fields, and a colliding hash hides the change.
            int hash = followingConfig.hashCode();
            StepConfiguration followingUpdatedConfig = followingStep.updateConfiguration(stepConfig, repository, followingConfig, step);

            SetupStepProblems followingProblems = followingStep.findProblemsWithConfig(followingUpdatedConfig);
            storeEntry.setStepConfiguration(followingUpdatedConfig);
            storeEntry.setProblems(followingProblems == null ? new SetupStepProblems() : followingProblems);
            storeEntry.setExecutionInfoMessage(followingStep.getExecutionInfoMessage(followingUpdatedConfig));
            if (hash != followingUpdatedConfig.hashCode()) {
                //Some fields values have changes because of the update. Maybe we have to recheck those step too, so show this message
                updatedStepMessages.add(MSG.getMsg("notification.stepupdated", followingStep.getStepDisplayName()));
            }
        }
        return updatedStepMessages;
    }

    public ValidateAllStepsResponse validateAllSteps(StepConfigurationStorage stepConfig) {
        boolean problemsFound = false;
        boolean irreversibleMigrationPending = false;

        // Fetched once; the acknowledgement flag is read from this chain for every entry.
        SetupExecutionChain chain = chainCtrl.getCURRENT();
        for (StepConfigurationStorageEntry entry: stepConfig.entries()) {
            StepKey stepKey = entry.stepKey();
            // get step configuration
            SetupStep step = repository.getStep(stepKey);
            StepConfiguration config = entry.stepConfiguration(step.getDataType());
            SetupStepProblems problems = step.findProblemsWithConfig(config);
            problems = problems == null ? new SetupStepProblems() : problems;

            // After acknowledgement, irreversibleMigrationPending stays false for every step.
            if (!chain.performIrreversibleMigrationAcknowledged()) {
                // check whether any step will perform an irreversible migration
                if (!problems.hasErrors()) { // ignore step if it has errors
                    boolean willPerformIrreverisbleMigration = step.willPerformIrreversibleMigration(config);
                    if (willPerformIrreverisbleMigration) {
                        LOGGER.info(String.format("[confirm migration] step %s will perform migration",
                                                     step.stepKey().toString()));
                    }
                    irreversibleMigrationPending |= willPerformIrreverisbleMigration;
                }
            }

            entry.setStepConfiguration(config);
            entry.setProblems(problems);
            // Every entry is still checked and annotated after the first error; the flag only
            // accumulates.
            problemsFound |= problems.hasErrors();
        }

        return new ValidateAllStepsResponse(stepConfig, problemsFound, irreversibleMigrationPending);
    }

}
