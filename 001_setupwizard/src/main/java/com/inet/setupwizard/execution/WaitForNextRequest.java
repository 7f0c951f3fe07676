package com.inet.setupwizard.execution;

import com.inet.annotations.JsonData;
import com.inet.setupwizard.servicemethods.UUIDRequestData;

/**
 * The data that needs to be transferred when calling the waitForNext service 
 */
@JsonData
public class WaitForNextRequest extends UUIDRequestData {
    
    /**
     * These fields have no validation; a field the client omits stays at 0 or null.
     */
    private int currentStep;
    
    /**
     * The value is not range-checked here.
     */
    private int currentStepProgressAsPercentage;
    
    private String currentStepProgressMessage;

    /**
     * @return the currentStep
     */
    public int getCurrentStep() {
        return currentStep;
    }

    /**
     * @param currentStep the currentStep to set
     */
    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    /**
     * @return the currentStepProgressAsPercentage
     */
    public int getCurrentStepProgressAsPercentage() {
        return currentStepProgressAsPercentage;
    }

    /**
     * @param currentStepProgressAsPercentage the currentStepProgressAsPercentage to set
     */
    public void setCurrentStepProgressAsPercentage(int currentStepProgressAsPercentage) {
        this.currentStepProgressAsPercentage = currentStepProgressAsPercentage;
    }

    /**
     * @return the currentStepProgressMessage
     */
    public String getCurrentStepProgressMessage() {
        return currentStepProgressMessage;
    }

    /**
     * @param currentStepProgressMessage the currentStepProgressMessage to set
     */
    public void setCurrentStepProgressMessage(String currentStepProgressMessage) {
        this.currentStepProgressMessage = currentStepProgressMessage;
    }


}
