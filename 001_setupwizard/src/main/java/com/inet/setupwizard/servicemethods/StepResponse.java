package com.inet.setupwizard.servicemethods;

import com.inet.annotations.JsonData;
import com.inet.setupwizard.api.StepConfigurationStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Response for {@link ValidateStepsServiceMethod}.
 *
 */
@JsonData
public class StepResponse
{

    private StepConfigurationStorage storage;

    private List<String> notifications;

    /**
     * Stays false for the notifications-only and signal-only constructors.
     */
    private boolean hasErrors;

    /**
     * A signal for the client, e.g. {@link #SIGNAL_EXECUTE}.
     */
    private String errorSignal;

    /**
     * Should signal the client to execute the current SetupSteps.
     */
    public static final String SIGNAL_EXECUTE = "signalExecute";

    /**
     * @param storage with the configurations of the steps as {@link StepConfiguration}.
     * @param notifications list of translated strings with error messages
     */
    public StepResponse( StepConfigurationStorage storage, List<String> notifications )
    {
        this.storage = storage;
        // The list is stored as given, not copied, and null stays null.
        this.notifications = notifications;
    }

    /**
     * @param storage with the configurations of the steps as {@link StepConfiguration}.
     * @param hasErrors to signal that the next button should be disabled
     */
    public StepResponse( StepConfigurationStorage storage, boolean hasErrors )
    {
        // Starts with an empty, mutable notification list rather than null.
        this( storage, new ArrayList<>() );
        this.hasErrors = hasErrors;
    }

    /**
     * With the given errorSignal, no storage and notifications are sent.
     * 
     * @param errorSignal the signal for the client
     */
    public StepResponse( String errorSignal )
    {
        // Storage and notifications stay null and hasErrors stays false in this case.
        this.errorSignal = errorSignal;
    }

    /**
     * @return the storage
     */
    public StepConfigurationStorage getStorage()
    {
        return storage;
    }

    /**
     * @return the notifications
     */
    public List<String> getNotifications()
    {
        // Null for a response built from an error signal.
        return notifications;
    }

    /**
     * @return the errorSignal
     */
    public String getErrorSignal()
    {
        return errorSignal;
    }

    /**
     * @return true if the next button should be disabled
     */
    public boolean hasErrors()
    {
        return hasErrors;
    }

}
