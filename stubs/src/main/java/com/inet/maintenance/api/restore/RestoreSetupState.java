// Stand-in for the host server's API (maintenance plug-in): the state of the setup run that a restore asked for.
package com.inet.maintenance.api.restore;

/**
 * The state of the setup execution for a restore, with a message for the admin.
 */
public class RestoreSetupState
{
    /**
     * The stages of the setup execution.
     */
    public enum Status
    {
        IDLE, RUNNING, COMPLETED, FAILED, RESTART_REQUIRED
    }

    private final Status status;

    private final String message;

    /**
     * @param status the stage
     * @param message the message for the admin, or null
     */
    public RestoreSetupState( Status status, String message )
    {
        this.status = status;
        this.message = message;
    }

    /**
     * @return the stage
     */
    public Status getStatus()
    {
        return status;
    }

    /**
     * @return the message for the admin, or null
     */
    public String getMessage()
    {
        return message;
    }
}
