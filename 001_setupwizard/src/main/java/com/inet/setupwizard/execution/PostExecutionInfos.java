package com.inet.setupwizard.execution;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains informations which might be given by the setup execution.
 */
@JsonData
public class PostExecutionInfos {
    private List<StepExecutionWarningsImpl.Entry> messages = new ArrayList<>();

    /**
     * @return the messages
     */
    public List<StepExecutionWarningsImpl.Entry> getMessages() {
        // Returns the live list, so changes made through it affect this object.
        return messages;
    }

    /**
     * @param infos the list of infos to add
     */
    public void addAll(List<StepExecutionWarningsImpl.Entry> infos) {
        // Appends in the given order; duplicates are kept here and only removed per entry by
        // localize.
        messages.addAll(infos);
    }

    /**
     * @param info the info to add
     */
    public void add(StepExecutionWarningsImpl.Entry info) {
        messages.add(info);
    }

    /**
     * Localizes all contained messages.
     */
    public void localize() {
        // Each entry also drops its duplicate warnings while localizing.
        for (StepExecutionWarningsImpl.Entry m : messages) {
            m.localize();
        }
    }

}
