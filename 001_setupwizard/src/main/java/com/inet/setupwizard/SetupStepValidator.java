/*
 * Checks setup step configurations. validateHashCodes walks the step chain from the repository's
 * first step and requires each step's updateConfiguration to return non-null objects whose hash
 * codes match across two calls, because collectUpdatedSteps detects changes by comparing hash
 * codes. processStep validates one step's configuration in the storage and records its problems
 * and execution info message. When there are no errors, it re-runs updateConfiguration on every
 * later step so dependent steps pick up the change. validateAllSteps validates every stored entry
 * and reports whether any has errors and whether any error-free step would perform an irreversible
 * migration not yet acknowledged in the current execution chain. Storage entries are changed in
 * place and then wrapped in the response objects.
 */
package com.inet.setupwizard;

import com.inet.lib.json.Json;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.execution.ExecutionManager;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;
import com.inet.setupwizard.servicemethods.StepResponse;
import com.inet.setupwizard.servicemethods.ValidateAllStepsResponse;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class SetupStepValidator {

    private ExecutionManager executionController;
    private StepsRepository repository;
    private ExecutionChainCtrl executionChain;

    public SetupStepValidator(StepsRepository repository, ExecutionManager executionController, ExecutionChainCtrl executionChain) {
        this.repository = repository;
        this.executionController = executionController;
        this.executionChain = executionChain;
    }

    public void validateHashCodes() {
        final StepConfigurationStorage storage = new StepConfigurationStorage();
        SetupStep<?>  currentStep = repository.getFirstStep();
        while (currentStep != null) {
                // Null for the current configuration and the changed step asks the step for a
                // fresh configuration built from an empty storage.
                StepConfiguration first  = currentStep.updateConfiguration(storage, repository, null, null);
                if(first == null) {
                    throw new IllegalStateException("Return value of step.updateConfiguration(...) MUST NOT be null!!!!");
                }
                int firstHash = first.hashCode();
                // The storage is never written in this loop, so both calls see identical input and
                // any hash difference comes from the configuration class itself.
                StepConfiguration second = currentStep.updateConfiguration(storage, repository, null, null);
                int secondHash = second.hashCode();
                if(firstHash != secondHash) {
            	// Both objects are serialized to JSON so the message shows which fields differ.
            	String left = new Json().toJson(first);
                String right = new Json().toJson(second);
                String message = String.format("SetupStep %s configuration-objects does not properly implement the hashCode() method, which is required for the Setup Wizard!\nLeft = %s\nRight = %s",
                		currentStep.stepKey().toString(), left, right);
                    throw new IllegalStateException(message);
                }

                try {
                    // An IllegalArgumentException from getNextStep marks the end of the chain; a
                    // null return also ends the loop.
                    currentStep = repository.getNextStep(currentStep.stepKey());
                } catch (IllegalArgumentException e) {
                    return; // is last step
                }
            }
    }

    public <T extends StepConfiguration> StepResponse processStep(@Nonnull StepKey key, @Nonnull StepConfigurationStorage configurationStorage) {
        if (configurationStorage == null) {
            throw new IllegalArgumentException("Storage is null");
        }
        if (key == null) {
            throw new IllegalArgumentException("currentStep is null");
        }

        // While an execution runs nothing is validated; the response tells the client to execute
        // instead.
        if (executionController.isExecutionRunning()) {
            return new StepResponse("signalExecute");
        }

        final SetupStep step = repository.getStep(key);
        StepConfigurationStorage.StepConfigurationStorageEntry entry = configurationStorage.get(key);
        // The stored entry is converted into the step's own data type before validation.
        final StepConfiguration stepConfig = entry.stepConfiguration(step.getDataType());
        final SetupStepProblems problems = step.findProblemsWithConfig(stepConfig);

        // The configuration is written back even when it has errors, so the storage reflects what
        // the user entered.
        entry.setStepConfiguration(stepConfig);
        if (problems != null && problems.hasErrors()) {
            entry.setProblems(problems);
            // With errors, processing stops here: the info message is not refreshed and later
            // steps are not updated.
            return new StepResponse(configurationStorage, true);
        } else {
            entry.setProblems(problems);
        }

        // could happen that the message changed, so update
        entry.setExecutionInfoMessage(step.getExecutionInfoMessage(stepConfig));

        List<String> info = collectUpdatedSteps(key, configurationStorage);
        return new StepResponse(configurationStorage, info);
    }

    /**
     * Updates the configurations of all steps after the given step.
     * @return a List<String> with a notification for each step whose configuration changed.
     */
    private List<String> collectUpdatedSteps(StepKey key, StepConfigurationStorage configurationStorage) {
        final List<String> info = new ArrayList<>();
        // Each later step receives its current configuration and the key of the step that changed,
        // so it can adapt to that change.
        for (StepConfigurationStorage.StepConfigurationStorageEntry entry : configurationStorage.entriesAfter(key)) {
            SetupStep step = repository.getStep(entry.stepKey());
            StepConfiguration stepConfig = configurationStorage.get(entry.stepKey()).stepConfiguration(step.getDataType());
            // For example, if a later step's hash is 17 before the update and 23 after, a
            // "notification.stepupdated" message with that step's display name is added.
            int configHashcode = stepConfig.hashCode();
            StepConfiguration nextStepConfiguration = step.updateConfiguration(configurationStorage, repository, stepConfig, key);
            final SetupStepProblems problems = step.findProblemsWithConfig(nextStepConfiguration);
	        entry.setStepConfiguration(nextStepConfiguration);
            // A null problems result is replaced by an empty object, so every entry ends with a
            // non-null problems value.
            entry.setProblems(problems != null ? problems : new SetupStepProblems());

	        entry.setExecutionInfoMessage(step.getExecutionInfoMessage(nextStepConfiguration));

            if (configHashcode != nextStepConfiguration.hashCode()) {
                info.add(SetupWizardPlugin.MSG.getMsg("notification.stepupdated", step.getStepDisplayName()));
            }
        }
        return info;
    }

    public ValidateAllStepsResponse validateAllSteps(StepConfigurationStorage storage) {
        final ExecutionChainCtrl.SetupExecutionChain currentChain = executionChain.getCURRENT();

        boolean hasProblem = false;
        boolean additionalMigrations = false;
        for (StepConfigurationStorage.StepConfigurationStorageEntry entry : storage.entries()) {
            StepKey key = entry.stepKey();
            final SetupStep step = repository.getStep(key);
            StepConfiguration config = entry.stepConfiguration(step.getDataType());
            final SetupStepProblems problems = step.findProblemsWithConfig(config);
            final SetupStepProblems checkedProblems = (problems != null) ? problems : new SetupStepProblems();

            // The migration check is skipped once the chain has acknowledged irreversible
            // migrations, and for steps that have errors.
            if (!currentChain.performIrreversibleMigrationAcknowledged() && !checkedProblems.hasErrors()) {
                additionalMigrations |= step.willPerformIrreversibleMigration(config);
            }

            entry.setStepConfiguration(config);
            entry.setProblems(checkedProblems);
            // Errors are OR-ed together, so one failing step makes hasProblem true while every
            // entry is still validated and updated.
            hasProblem |= checkedProblems.hasErrors();
        }

        return new ValidateAllStepsResponse(storage, hasProblem, additionalMigrations);
    }
}
