package com.inet.setupwizard.execution;

import com.inet.annotations.JsonData;

/**
 * Returns the current execution progress of the steps
 */
@JsonData
public class ExecutionProgressData {
    /**
     * Set by the progress constructor; the failure constructor uses the fixed -3 marker instead.
     */
    private int currentStep;

    private String currentStepMessage;

    private String progressMessage;

    private int progressAsPercentage;

    /**
     * Null for normal progress data; only the failure constructor creates it.
     */
    private ExecutionFailureInfo failureInfo;

    /**
     * Creates a new {@link ExecutionProgressData} with the given execution the current execution step
     * 
     * @param currentStep the current execution step
     * @param currentStepMessage the name of the current execution step
     * @param progressAsPercentage the optional progress of the current execution step (0-100)
     * @param progressMessage an optional progress message of the current execution step
     */
    public ExecutionProgressData(int currentStep, String currentStepMessage, int progressAsPercentage,
            String progressMessage) {
        this.currentStep = currentStep;
        this.currentStepMessage = currentStepMessage;
        // Expected to be 0-100; the value is not checked here.
        this.progressAsPercentage = progressAsPercentage;
        this.progressMessage = progressMessage;
    }

    /**
     * Creates a new {@link ExecutionProgressData} with the given failure info
     * 
     * @param failureTrace the failure trace
     * @param failureExceptionMessage the failure exception message
     * @param failureExecutionMessage the execution message of the failed step
     * @param setupLogfilePath the logfile path
     * @param normalLogfilePath the path to the log file in the normal format
     * @param supportEmail the support email address
     */
    public ExecutionProgressData(String failureTrace, String failureExceptionMessage, String failureExecutionMessage,
            String setupLogfilePath, String normalLogfilePath, String supportEmail) {
        failureInfo = new ExecutionFailureInfo(failureTrace, failureExceptionMessage, failureExecutionMessage,
                setupLogfilePath, normalLogfilePath, supportEmail);
        // -3 marks a failure result; the progress fields stay at 0 and null and only the failure
        // info is filled.
        currentStep = -3;
    }

    /**
     * @return the current step
     */
    public int getCurrentStep() {
        return currentStep;
    }

    /**
     * @return the failure info
     */
    public ExecutionFailureInfo getFailureInfo() {
        return failureInfo;
    }

    /**
     * @return the name of the current step
     */
    public String getCurrentStepMessage() {
        return currentStepMessage;
    }

    /**
     * @return the progress message
     */
    public String getProgressMessage() {
        return progressMessage;
    }

    /**
     * @return the progress in percentage (0-100)
     */
    public int getProgressAsPercentage() {
        return progressAsPercentage;
    }
}
