/*
 * Answers the "startExecution" request for the setup steps. When the chain has no active steps and
 * the executor is idle it returns -2; otherwise it starts the executor once with the client's
 * storage, if the request is authorized, and returns the executor's step count. Locking on the
 * executor lets only one of several concurrent requests start an execution.
 */
package com.inet.setupwizard.execution;

import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;
import com.inet.setupwizard.servicemethods.UUIDValidatingServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Starts the execution of the steps
 */
public class StartExecutionServiceMethod extends UUIDValidatingServiceMethod<StartExecutionRequestData, StartExecutionData> {

    private SetupStepsExecutor controller;

    /**
     * Creates a new {@link StartExecutionServiceMethod} with the given executionController
     * 
     * @param executionController the execution controller to use
     * @param executionChainCtrl the execution chain controller to use
     */
    public StartExecutionServiceMethod(SetupStepsExecutor executionController, ExecutionChainCtrl executionChainCtrl) {
        super(executionChainCtrl);
        this.controller = executionController;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StartExecutionData invoke(HttpServletRequest request, HttpServletResponse response,
            StartExecutionRequestData data) throws IOException {
        // An execution already running takes precedence over an empty chain, so its step count is
        // still reported.
        if (hasNoActiveSteps() && !controller.isExecuting()) {
            return new StartExecutionData(-2);
        }
        // The check and the start happen under one lock so that two concurrent requests cannot
        // both start an execution.
        synchronized (controller) {
            if (!controller.hasExecution()) {
                if (!isAuthorized(data)) {
                    // An unauthorized request gets the result of the inherited invoke and starts
                    // nothing.
                    return super.invoke(request, response, data);
                }
                controller.startExecution(data.getStorage());
            }
        }

        // Also reached when an execution already existed, so a repeated call returns the step
        // count without restarting.
        return new StartExecutionData(controller.getStepCount());

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "startExecution";
    }

    /**
     * @return the method type of this service
     */
    public short getMethodType() {
        return 1;
    }

    @Override
    public StartExecutionData processRequest(HttpServletRequest request, HttpServletResponse response,
            StartExecutionRequestData data) throws IOException {
        return null;
    }

    private boolean hasNoActiveSteps() {
        return chainCtrl.getAllActiveSteps(false).isEmpty();
    }

}
