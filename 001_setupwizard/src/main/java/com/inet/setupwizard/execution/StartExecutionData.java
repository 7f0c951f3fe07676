package com.inet.setupwizard.execution;

import com.inet.annotations.JsonData;

/**
 * The result of the {@link StartExecutionServiceMethod}
 */
@JsonData
public class StartExecutionData {

    /**
     * StartExecutionServiceMethod sends -2 here when there are no active steps and nothing is executing.
     */
    private int totalStepCount;

    @SuppressWarnings("unused")
    private StartExecutionData() {
        // needed for JSON
    }

    /**
     * Creates a new {@link StartExecutionData} with the given total step count
     * @param totalStepCount the total step count
     */
    public StartExecutionData(int totalStepCount) {
        this.totalStepCount = totalStepCount;
    }

    /**
     * @return number of total steps
     */
    public int getTotalStepCount() {
        return totalStepCount;
    }

}
