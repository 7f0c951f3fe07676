/*
 * Drives the automatic run of open setup steps for a guided restore and reports progress as a
 * RestoreSetupState. startOrGetState either starts an execution of all active steps, returns the
 * current state, or records that it waits for another busy execution. The executor's listener
 * callbacks then move the state to COMPLETED, FAILED or, after preparing the stored restart
 * handoff, RESTART_REQUIRED. The state and three ownership flags are shared across threads under
 * stateLock, and configure must run before a start can proceed.
 */
package com.inet.setupwizard.restore;

import com.inet.maintenance.api.restore.RestorePluginRequirements;
import com.inet.maintenance.api.restore.RestoreSetupExtension;
import com.inet.maintenance.api.restore.RestoreSetupState;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.plugins.PluginActivationInformation;
import com.inet.setupwizard.execution.SetupStepsExecutor;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Coordinates optional automatic setup execution during a guided restore.
 */
public final class RestoreSetupManager implements RestoreSetupExtension, SetupStepsExecutionListener, PluginActivationInformation {

    /**
     * Guards the state, the flags, restartHandoff and the collaborators; it is not held while
     * prepare() or the failure handler runs.
     */
    private final Object stateLock = new Object();

    /**
     * Serializes whole start calls so two callers cannot both pass the IDLE checks and start two
     * executions; the callbacks do not take it.
     */
    private final Object startLock = new Object();

    private StepsRepository stepsRepository;

    private ExecutionChainCtrl chainCtrl;

    private SetupStepsExecutor setupExecutor;

    private RestoreSetupState state = new RestoreSetupState(RestoreSetupState.Status.IDLE, null);

    private RestartHandoff restartHandoff;

    /**
     * No-op default so executionFailed can run a handler even before configure replaces it.
     */
    private Runnable prerequisiteFailureHandler = () -> {
    };

    /**
     * True while an execution started here, or a prerequisite run taken over before a restart, is
     * in progress; cleared when it finishes, fails or claims the restart handoff.
     */
    private boolean autoSetupRunning;

    /**
     * True while an execution started elsewhere, at a time when restore plugins were required and
     * the state was IDLE, is in progress.
     */
    private boolean prerequisiteSetupRunning;

    /**
     * True after a start found another execution busy; the next start or the end of that execution
     * clears it.
     */
    private boolean waitingForOtherSetup;

    /**
     * Configures the runtime collaborators after setup initializers are available.
     *
     * @param stepsRepository the setup steps repository
     * @param chainCtrl the active setup chain controller
     * @param setupExecutor the executor of the setup steps
     * @param prerequisiteFailureHandler callback for failed plugin-restart preparation
     */
    public void configure(StepsRepository stepsRepository, ExecutionChainCtrl chainCtrl,
                          SetupStepsExecutor setupExecutor, Runnable prerequisiteFailureHandler) {
        if (stepsRepository == null || chainCtrl == null || setupExecutor == null) {
            throw new IllegalArgumentException("setup components must not be null");
        }
        if (prerequisiteFailureHandler == null) {
            throw new IllegalArgumentException("restore prerequisite failure handler must not be null");
        }
        // All four are replaced together so runRestoreSetup, which copies them under the same
        // lock, never sees a mixed set.
        synchronized (stateLock) {
            this.stepsRepository = stepsRepository;
            this.chainCtrl = chainCtrl;
            this.setupExecutor = setupExecutor;
            this.prerequisiteFailureHandler = prerequisiteFailureHandler;
        }
    }

    /**
     * Starts the automatic setup execution requested after restore, unless it was already started.
     *
     * @param restartHandoff handoff executed when newly requested setup steps require a restart
     * @return the current setup execution state
     */
    @Override
    public RestoreSetupState startOrGetState(RestartHandoff restartHandoff) {
        if (restartHandoff == null) {
            throw new IllegalArgumentException("restartHandoff must not be null");
        }
        synchronized (startLock) {
            return runRestoreSetup(restartHandoff);
        }
    }

    private RestoreSetupState runRestoreSetup(RestartHandoff restartHandoff) {
        boolean resumePreviousSetup = false;
        StepsRepository currentRepository;
        ExecutionChainCtrl currentChainCtrl;
        SetupStepsExecutor currentSetupExecutor;
        synchronized (stateLock) {
            // Every call replaces the handoff, even one that only returns the state, so the latest
            // caller's handoff is the one prepared.
            this.restartHandoff = restartHandoff;
            // RUNNING without a wait means a run owned here or a prerequisite run is active;
            // COMPLETED, FAILED and RESTART_REQUIRED are likewise returned unchanged.
            if (state.getStatus() == RestoreSetupState.Status.RUNNING) {
                if (!waitingForOtherSetup) {
                    return state;
                }
                resumePreviousSetup = true;
            } else if (state.getStatus() != RestoreSetupState.Status.IDLE) {
                return state;
            }
            currentRepository = stepsRepository;
            currentChainCtrl = chainCtrl;
            currentSetupExecutor = setupExecutor;
        }
        // This RUNNING state is not stored, so the stored state stays as it was and a later call
        // retries once configuration and chain initialization are done.
        if (currentRepository == null || currentChainCtrl == null || currentSetupExecutor == null
                || !currentChainCtrl.isInitialized()) {
            return new RestoreSetupState(RestoreSetupState.Status.RUNNING,
                    "Restore wartet auf den Abschluss der SetupWizard-Initialisierung.");
        }

        // Resume path: if the waited-for execution is still busy the stored waiting state is
        // returned; otherwise the wait is cleared and the state reset to IDLE so the start below
        // can proceed.
        if (resumePreviousSetup) {
            if (isSetupInProgress(currentSetupExecutor)) {
                synchronized (stateLock) {
                    return state;
                }
            }
            synchronized (stateLock) {
                if (waitingForOtherSetup) {
                    waitingForOtherSetup = false;
                    state = new RestoreSetupState(RestoreSetupState.Status.IDLE,
                            "Die bestehende Setup-Ausführung ist beendet; Restore kann jetzt gestartet werden.");
                } else if (state.getStatus() != RestoreSetupState.Status.IDLE) {
                    // Reached when a callback ended the wait between the two locks, for example
                    // leaving RESTART_REQUIRED after preparing the handoff.
                    return state;
                }
            }
        }

        // A busy executor turns into a stored waiting state instead of a second execution.
        if (isSetupInProgress(currentSetupExecutor)) {
            return waitingState("Eine andere Setup-Ausführung läuft bereits; Restore wartet auf deren Abschluss.");
        }

        try {
            List<SetupStep<?>> activeSteps = currentChainCtrl.getAllActiveSteps(false);
            // Nothing to run: an IDLE state becomes COMPLETED, while a state a callback set
            // meanwhile is kept.
            if (activeSteps.isEmpty()) {
                synchronized (stateLock) {
                    if (state.getStatus() == RestoreSetupState.Status.IDLE) {
                        state = new RestoreSetupState(RestoreSetupState.Status.COMPLETED,
                                "Keine offenen Setup-Schritte vorhanden.");
                    }
                    return state;
                }
            }

            // Steps fill one shared storage in chain order, so each step sees the entries of the
            // steps before it; a null configuration throws and ends in the catch below as FAILED.
            StepConfigurationStorage configurationStorage = new StepConfigurationStorage();
            for (SetupStep<?> step : activeSteps) {
                collectStepConfiguration(step, configurationStorage, currentRepository);
            }
            // The executor's monitor is held across the final busy check and the start, and
            // RUNNING with autoSetupRunning is stored before startExecution, so callbacks fired by
            // the start already see the run as owned and executionStarted does not claim it as a
            // prerequisite run.
            synchronized (currentSetupExecutor) {
                if (isSetupInProgress(currentSetupExecutor)) {
                    return waitingState("Eine andere Setup-Ausführung wurde parallel gestartet; "
                            + "Restore wartet auf deren Abschluss.");
                }
                synchronized (stateLock) {
                    if (state.getStatus() != RestoreSetupState.Status.IDLE) {
                        return state;
                    }
                    autoSetupRunning = true;
                    state = new RestoreSetupState(RestoreSetupState.Status.RUNNING,
                            "Automatische Setup-Ausführung wurde gestartet.");
                }
                currentSetupExecutor.startExecution(configurationStorage);
                synchronized (stateLock) {
                    return state;
                }
            }
        } catch (Throwable t) {
            // Any failure while listing steps, collecting configurations or starting clears
            // ownership and stores FAILED, which later starts return unchanged.
            synchronized (stateLock) {
                autoSetupRunning = false;
                state = failedState(messageWithCause("Automatische Setup-Ausführung konnte nicht gestartet werden", t));
                return state;
            }
        }
    }

    /**
     * The stored state stays RUNNING; the flag routes the next start through the resume path and
     * lets the foreign run's end reset the state.
     */
    private RestoreSetupState waitingState(String message) {
        synchronized (stateLock) {
            waitingForOtherSetup = true;
            state = new RestoreSetupState(RestoreSetupState.Status.RUNNING, message);
            return state;
        }
    }

    @Override
    public boolean isApplicableWithoutProductUpdate() {
        return !getRequiredPluginIds().isEmpty();
    }

    /**
     * The map argument is not consulted; the answer comes only from the registered requirements.
     */
    @Override
    public List<String> getPluginsToActivate(Map<String, Boolean> plugins) {
        return getRequiredPluginIds();
    }

    private List<String> getRequiredPluginIds() {
        // Duplicates are dropped in first-seen order; null collections and null or blank ids are
        // skipped, and kept ids are not trimmed. Example: providers returning [a, b] and [b, " ",
        // c] give [a, b, c].
        LinkedHashSet<String> required = new LinkedHashSet<>();
        for (RestorePluginRequirements requirements : ServerPluginManager.getInstance()
                .get(RestorePluginRequirements.class)) {
            Collection<String> ids = requirements.getRequiredActivePluginIds();
            if (ids == null) {
                continue;
            }
            for (String id : ids) {
                if (id != null && !id.trim().isEmpty()) {
                    required.add(id);
                }
            }
        }
        if (required.isEmpty()) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<>(required));
    }

    /**
     * Returns true if at least one registered restore plugin requirement names a plugin that must be active.
     *
     * @return whether plugins are required for the restore
     */
    public boolean hasRequiredPlugins() {
        return !getRequiredPluginIds().isEmpty();
    }

    private <T extends StepConfiguration> void collectStepConfiguration(SetupStep<T> step,
                                                                        StepConfigurationStorage configurationStorage,
                                                                        StepsRepository stepsRepository) {
        StepConfiguration configuration = step.updateConfiguration(configurationStorage, stepsRepository, null, null);
        if (configuration == null) {
            throw new IllegalStateException("Setup-Schritt '" + step.stepKey() + "' lieferte keine Konfiguration.");
        }
        configurationStorage.add(step.stepKey(), configuration);
    }

    private boolean isSetupInProgress(SetupStepsExecutor setupExecutor) {
        // A queued execution blocks a new start just as a running one does.
        return setupExecutor.hasExecution() || setupExecutor.isExecuting();
    }

    /**
     * Prepares the restart handoff if the server will restart, otherwise marks the finished setup phase.
     *
     * @param serverWillRestart whether the restart handoff will be activated
     * @param executedSteps steps completed in the phase
     */
    @Override
    public void executionPhaseFinished(boolean serverWillRestart, List<StepKey> executedSteps) {
        // With a restart coming, a prerequisite run is ignored until a restore has registered a
        // handoff; after that it is taken over as owned so prepareRestartHandoff accepts it. For
        // an unrelated run both flags are false and prepareRestartHandoff changes nothing.
        if (serverWillRestart) {
            synchronized (stateLock) {
                if (prerequisiteSetupRunning && restartHandoff == null) {
                    return;
                }
                if (prerequisiteSetupRunning) {
                    prerequisiteSetupRunning = false;
                    autoSetupRunning = true;
                }
            }
            prepareRestartHandoff(false,
                    "Setup ist abgeschlossen; der Neustart-Handoff wurde persistent vorbereitet.");
            return;
        }
        // Without a restart only the message changes; ownership stays until setupCompleted or
        // executionFailed ends the run.
        synchronized (stateLock) {
            if (autoSetupRunning || prerequisiteSetupRunning) {
                state = new RestoreSetupState(RestoreSetupState.Status.RUNNING,
                        "Setup-Phase abgeschlossen; weitere Setup-Phasen werden noch geprüft.");
            }
        }
    }

    /**
     * Marks the owned automatic setup as failed; a failed prerequisite setup also runs the failure handler.
     *
     * @param currentStepTitle title of the step that failed
     * @param error execution failure
     * @param executedSteps steps completed before failure
     */
    @Override
    public void executionFailed(String currentStepTitle, Throwable error, List<StepKey> executedSteps) {
        boolean notifyPrerequisiteFailure = false;
        synchronized (stateLock) {
            // Checked in the order prerequisite, owned, waited-for; a failed wait returns to IDLE
            // rather than FAILED so the restore can be started again.
            if (prerequisiteSetupRunning) {
                prerequisiteSetupRunning = false;
                state = failedState(messageWithCause("Automatische Restore-Vorbereitung fehlgeschlagen"
                        + (currentStepTitle == null ? "" : ": " + currentStepTitle), error));
                notifyPrerequisiteFailure = true;
            } else if (autoSetupRunning) {
                autoSetupRunning = false;
                state = failedState(messageWithCause("Setup-Schritt fehlgeschlagen"
                        + (currentStepTitle == null ? "" : ": " + currentStepTitle), error));
            } else if (waitingForOtherSetup) {
                waitingForOtherSetup = false;
                state = new RestoreSetupState(RestoreSetupState.Status.IDLE, messageWithCause(
                        "Die bestehende Setup-Ausführung ist fehlgeschlagen; Restore kann erneut gestartet werden",
                        error));
            }
        }
        // The handler runs after stateLock is released.
        if (notifyPrerequisiteFailure) {
            prerequisiteFailureHandler.run();
        }
    }

    /**
     * Marks a setup execution that prepares the restore prerequisites as running.
     *
     * @param stepsToExecute steps about to be executed
     */
    @Override
    public void executionStarted(List<StepKey> stepsToExecute) {
        // Fires for every execution start, but only an IDLE state is claimed, so a run started
        // here or one being waited for, both already RUNNING, is not marked as a prerequisite run.
        if (!getRequiredPluginIds().isEmpty()) {
            synchronized (stateLock) {
                if (state.getStatus() == RestoreSetupState.Status.IDLE) {
                    prerequisiteSetupRunning = true;
                    state = new RestoreSetupState(RestoreSetupState.Status.RUNNING,
                            "Automatische Setup-Ausführung für Restore-Voraussetzungen wurde gestartet.");
                }
            }
        }
    }

    /**
     * Completes the owned auto-setup, or prepares the restart handoff if the server will restart.
     *
     * @param serverWillRestart whether the setup chain has been completed and will restart
     */
    @Override
    public void setupCompleted(boolean serverWillRestart) {
        String restartMessage;
        boolean completeWithoutRestart;
        boolean resumePreviousSetup;
        synchronized (stateLock) {
            // Same takeover rule as executionPhaseFinished.
            if (serverWillRestart && prerequisiteSetupRunning && restartHandoff == null) {
                return;
            }
            if (serverWillRestart && prerequisiteSetupRunning) {
                prerequisiteSetupRunning = false;
                autoSetupRunning = true;
            }
            resumePreviousSetup = waitingForOtherSetup;
            completeWithoutRestart = !serverWillRestart;
            // Without a restart the first matching flag decides: prerequisite and owned runs end
            // as COMPLETED, a waited-for run returns to IDLE, and an unrelated run leaves the
            // state untouched.
            if (completeWithoutRestart) {
                if (prerequisiteSetupRunning) {
                    prerequisiteSetupRunning = false;
                    state = new RestoreSetupState(RestoreSetupState.Status.COMPLETED,
                            "Automatische Restore-Vorbereitung erfolgreich abgeschlossen.");
                    return;
                }
                if (resumePreviousSetup) {
                    waitingForOtherSetup = false;
                    state = new RestoreSetupState(RestoreSetupState.Status.IDLE,
                            "Die vorherige Setup-Ausführung ist beendet; Restore kann jetzt gestartet werden.");
                    return;
                }
                if (autoSetupRunning) {
                    autoSetupRunning = false;
                    state = new RestoreSetupState(RestoreSetupState.Status.COMPLETED,
                            "Automatische Setup-Ausführung erfolgreich abgeschlossen.");
                }
                return;
            }
            restartMessage = resumePreviousSetup
                    ? "Die vorherige Setup-Ausführung ist abgeschlossen; der Neustart-Handoff wurde persistent vorbereitet."
                    : "Setup ist vollständig abgeschlossen; der Neustart-Handoff wurde persistent vorbereitet.";
        }
        prepareRestartHandoff(resumePreviousSetup, restartMessage);
    }

    private void prepareRestartHandoff(boolean resumePreviousSetup, String restartMessage) {
        RestartHandoff handoffToPrepare;
        synchronized (stateLock) {
            // The flag is claimed under the lock, so each run prepares only once. Example:
            // executionPhaseFinished(true) clears autoSetupRunning and prepares; a following
            // setupCompleted(true) finds it false and returns.
            if (resumePreviousSetup) {
                if (!waitingForOtherSetup) {
                    return;
                }
                waitingForOtherSetup = false;
            } else {
                if (!autoSetupRunning) {
                    return;
                }
                autoSetupRunning = false;
            }
            handoffToPrepare = this.restartHandoff;
            state = new RestoreSetupState(RestoreSetupState.Status.RUNNING,
                    "Setup-Neustart wird für den Restore vorbereitet.");
        }
        // A missing handoff or any exception from prepare() ends as FAILED instead of
        // RESTART_REQUIRED.
        try {
            if (handoffToPrepare == null) {
                throw new IllegalStateException("No restore restart handoff is registered");
            }
            handoffToPrepare.prepare();
            synchronized (stateLock) {
                state = new RestoreSetupState(RestoreSetupState.Status.RESTART_REQUIRED, restartMessage);
            }
        } catch (Exception e) {
            synchronized (stateLock) {
                state = failedState(messageWithCause(
                        "Setup-Neustart konnte nicht persistent vorbereitet werden", e));
            }
        }
    }

    private RestoreSetupState failedState(String message) {
        return new RestoreSetupState(RestoreSetupState.Status.FAILED, message);
    }

    private static String messageWithCause(String message, Throwable cause) {
        String causeMessage = cause == null ? null : cause.getMessage();
        // A null cause or blank cause message gives the bare message; otherwise "X" with cause
        // message "disk full" gives "X: disk full".
        return causeMessage == null || causeMessage.trim().isEmpty() ? message : message + ": " + causeMessage;
    }
}
