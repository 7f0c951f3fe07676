package com.inet.setupwizard.servicemethods;

import com.inet.annotations.JsonData;
import com.inet.setupwizard.api.StepConfigurationStorage;

/**
 * Request for {@link ValidateAllStepsServiceMethod} and {@link ValidateStepsServiceMethod}.
 *
 */
@JsonData
public class NextStepRequestData extends UUIDRequestData
{

    private String currentStepKey;

    /**
     * Configurations of the steps as sent by the client, passed on unchanged to
     * SetupStepProcessor.
     */
    private StepConfigurationStorage storage;

    /**
     * @return the currentStepKey
     */
    public String getCurrentStepKey()
    {
        return currentStepKey;
    }

    /**
     * @return the storage
     */
    public StepConfigurationStorage getStorage()
    {
        return storage;
    }

}
