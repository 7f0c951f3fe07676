package com.inet.setupwizard;

import static com.inet.setupwizard.SetupWizardPlugin.LOGGER;

import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.execution.SetupExecutionController;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;

import java.util.List;
import java.util.concurrent.ForkJoinPool;

/**
 * Utility class for auto-executing all pending steps. Auto-execution is only possible if no step has a template
 * and no step performs an irreversible migration.
 */
public class AutoExecutor {

    private SetupExecutionController executor;

    private StepsRepository repository;

    private ExecutionChainCtrl chainCtrl;

    public void initialize(SetupExecutionController executor, StepsRepository repository, ExecutionChainCtrl chainCtrl) {
        this.executor = executor;
        this.repository = repository;
        this.chainCtrl = chainCtrl;
    }

    /**
     * Tries to auto-execute all pending setup steps.
     *
     * @return true if auto-execution is possible, false if execution is not possible and the user has to use the wizard
     */
    public boolean autoExecute() {
        // Setting the system property setupautoexecution to true, in any letter case, bypasses the
        // template, irreversible-migration and restart checks.
        boolean isTest = System.getProperty("setupautoexecution", "false").equalsIgnoreCase("true");
        List<SetupStep<?>> steps = chainCtrl.getAllActiveSteps(false);
        // An empty active step list counts as success, so the caller does not fall back to the
        // wizard.
        if (steps.isEmpty()) {
            LOGGER.info("[Auto-Execute] Nothing to do.");
            return true; // nothing to do
        }
        if (!(isTest || (allStepsWithoutTemplate(steps) && noIrreversibleMigration(steps)))) {
            LOGGER.info("[Auto-Execute] Cannot auto-execute because some steps are not auto-configurable.");
            return false;
        }
        executeSteps(steps, isTest);
        return true;
    }

    /**
     * Since user confirmation to perform irreversible migrations is not possible when auto-executing,
     * this check makes sure that there are no such migrations pending.
     *
     * @return true if no step prevents auto-execution, false otherwise
     */
    private boolean noIrreversibleMigration(List<SetupStep<?>> steps) {
        // Once the chain records the acknowledgement, the steps are no longer inspected.
        if (chainCtrl.getCURRENT().performIrreversibleMigrationAcknowledged()) {
            return true; // irreversible migration already confirmed
        }
        // This storage stays empty. Every step is judged on the configuration it derives with no
        // earlier step configs, no current config and no changed step.
        StepConfigurationStorage allStepsConfig = new StepConfigurationStorage();
        for (SetupStep step : steps) {
            if (willMigrateIrreversibly(step, allStepsConfig)) {
                LOGGER.info(String.format("[Auto-Execute] Step %s will perform irreversible migration - user must confirm first.",
                                                    step.stepKey().toString()));
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if the step, using its default configuration, would perform an irreversible migration on execution
     */
    private <T extends StepConfiguration> boolean willMigrateIrreversibly(SetupStep<T> step, StepConfigurationStorage config) {
        T stepConfig = step.updateConfiguration(config, repository, null, null);
        return step.willPerformIrreversibleMigration(stepConfig);
    }

    private boolean allStepsWithoutTemplate(List<SetupStep<?>> steps) {
        return steps.stream().allMatch(step -> !step.hasTemplate());
    }

    private void executeSteps(List<SetupStep<?>> steps, boolean isTestInvocation) {
        StepConfigurationStorage allStepsConfig = new StepConfigurationStorage();
        for (SetupStep step : steps) {
            // The first step that needs a restart aborts the whole run before anything executes;
            // the steps prepared before it are not run either.
            boolean prepared = prepareStep(step, allStepsConfig, isTestInvocation);
            if (!prepared) {
                LOGGER.info(String.format("[Auto-Execute] Step %s requires a restart - Auto-execution skipped.",
                                            step.stepKey().toString()));
                return;
            }
        }

        try {
            // Waits at most 5000 ms, polling every 100 ms, for the common ForkJoinPool to go idle.
            // Execution starts after the deadline even if the pool never does.
            long until = System.currentTimeMillis() + 5000;
            while (!ForkJoinPool.commonPool().isQuiescent() && System.currentTimeMillis() < until) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; polling continues until the pool is idle or the
                    // deadline passes.
                    LOGGER.fatal(e);
                }
            }
            LOGGER.info("[Auto-Execute] Auto-Execute all pending setup steps.");
            executor.execute(allStepsConfig);
            LOGGER.info("[Auto-Execute] Auto-Execute started.");
        } catch (IllegalStateException e) {
            LOGGER.warn("[Auto-Execute] Execution was already started - nothing to do.");
        }
    }

    private <T extends StepConfiguration> boolean prepareStep(SetupStep<T> step, StepConfigurationStorage allStepsConfig, boolean isTestInvocation) {
        // The shared storage already holds the configs of earlier steps, so each step's update
        // sees them.
        T config = step.updateConfiguration(allStepsConfig, repository, null, null);

        if (!isTestInvocation && step.doesRequireToRestartServerAfterExecution(config)) {
            // a step that requires a server restart stops the auto-execution
            return false;
        }
        // Added only after the restart check, so a rejected step leaves no config behind.
        allStepsConfig.add(step.stepKey(), config);
        return true;
    }
}
