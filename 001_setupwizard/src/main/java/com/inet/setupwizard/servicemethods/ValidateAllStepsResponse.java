package com.inet.setupwizard.servicemethods;

import com.inet.annotations.JsonData;
import com.inet.setupwizard.api.StepConfigurationStorage;

/**
 * Response for {@link ValidateAllStepsServiceMethod}.
 */
@JsonData
public class ValidateAllStepsResponse extends StepResponse
{

    /**
     * Independent of hasErrors, so both may be true at once.
     */
    private boolean showPerformIrreversibleMigrationWarning;

    /**
     * See {@link StepResponse#StepResponse(StepConfigurationStorage, boolean)}. Adds the boolean for the migration
     * info.
     *
     * @param storage with the configurations of the steps as {@link StepConfiguration}.
     * @param hasErrors to signal that the next button should be disabled
     * @param willPerformIrreversibleMigration to let the wizard show a backup warning before execution
     */
    public ValidateAllStepsResponse( StepConfigurationStorage storage, boolean hasErrors,
                                     boolean willPerformIrreversibleMigration )
    {
        // Through the StepResponse constructor, notifications start as an empty list and
        // errorSignal stays null.
        super( storage, hasErrors );
        this.showPerformIrreversibleMigrationWarning = willPerformIrreversibleMigration;
    }

    /**
     * @return true if the warning about an irreversible migration should be shown
     */
    public boolean showPerformIrreversibleMigrationWarning()
    {
        return showPerformIrreversibleMigrationWarning;
    }

}
