package com.inet.setupwizard.execution;

import com.inet.annotations.JsonData;

/**
 * Used to transfer Error-Infos from server to client
 */
@JsonData
public class ExecutionFailureInfo {

    private String failureTrace;

    private String failureExecutionMessage;

    /**
     * Null when no setup log was written.
     */
    private String setupLogfilePath;

    private String normalLogfilePath;

    private String supportEmail;

    private String failureExceptionMessage;

    /**
     * @param failureTrace the trace of the failure
     * @param failureExceptionMessage the exception Message
     * @param failureExecutionMessage a short text
     * @param setupLogfilePath where to find the setup.log, null if no log was written
     * @param normalLogfilePath where to find normal main log, null if no log was written
     * @param supportEmail the email address of support
     */
    public ExecutionFailureInfo(String failureTrace, String failureExceptionMessage, String failureExecutionMessage,
            String setupLogfilePath, String normalLogfilePath, String supportEmail) {
        this.failureTrace = failureTrace;
        // May be overwritten just below, so the getter never returns null.
        this.failureExceptionMessage = failureExceptionMessage;
        this.failureExecutionMessage = failureExecutionMessage;
        this.setupLogfilePath = setupLogfilePath;
        this.normalLogfilePath = normalLogfilePath;
        this.supportEmail = supportEmail;
        // A message whose text is "null" in any letter case, as string conversion of a null
        // reference produces, is treated like a real null and stored as an empty string.
        if (failureExceptionMessage == null || failureExceptionMessage.equalsIgnoreCase("null")) {
            this.failureExceptionMessage = "";
        }
    }

    /**
     * @return the trace of the exception
     */
    public String getFailureTrace() {
        return failureTrace;
    }

    /**
     * @return short text description of the error
     */
    public String getFailureExecutionMessage() {
        return failureExecutionMessage;
    }

    /**
     * @return where to find setup.log or null if no log was written
     */

    public String getSetupLogfilePath() {
        return setupLogfilePath;
    }

    /**
     * @return the exception message, an empty string if there is none
     */
    public String getFailureExceptionMessage() {
        return failureExceptionMessage;
    }
}
