package com.inet.setupwizard.execution;

import com.inet.annotations.JsonData;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.servicemethods.UUIDRequestData;

/**
 * The data that is send for the {@link StartExecutionServiceMethod}
 */
@JsonData
public class StartExecutionRequestData extends UUIDRequestData {

    /**
     * There is no setter; the value comes only from deserialization and is null if the request
     * omits it.
     */
    private StepConfigurationStorage storage;

    /**
     * @return the storage
     */
    public StepConfigurationStorage getStorage() {
        return storage;
    }
}
