package com.inet.setupwizard.execution;

import com.inet.annotations.JsonData;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepExecutionWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Collects the warnings of the current execution step
 */
public class StepExecutionWarningsImpl extends StepExecutionWarnings {

    /** The entries of the warnings */
    @JsonData
    public static class Entry {

        /**
         * Transient, so it is not serialized; localize copies its text into stepDisplayName, which
         * is what the client receives.
         */
        private transient InfoMessageGetter step;

        private String stepDisplayName;

        private List<Warning> warnings = new ArrayList<>();

        /**
         * Used only when deserializing; step is then null and localize keeps the transferred
         * display name.
         */
        @SuppressWarnings("unused")
        private Entry() {
            // needed for JSON
        }

        /**
         * Creates a new {@link Entry} with the given step as the source of the warnings.
         * 
         * @param step step as the source of the warnings.
         */
        public Entry(InfoMessageGetter step) {
            this.step = step;
        }

        /**
         * Localizes the step display name and the warning messages and removes duplicate warnings.
         */
        public void localize() {
            if (step != null) {
                stepDisplayName = step.getMsg();
            }

            // This must run before the duplicate removal below, because Warning equality compares
            // the message text once it is set; two warnings with different getters but the same
            // text then collapse into one.
            for (Warning w : warnings) {
                if (w.i18n != null) {
                    w.message = w.i18n.getMsg();
                }
            }

            // make a unique list so that messages are not duplicated in the view
            List<Warning> newList = getWarnings().stream().distinct().collect(Collectors.toList());
            // The list is cleared and refilled in place, so a list obtained earlier from
            // getWarnings stays in sync.
            getWarnings().clear();
            getWarnings().addAll(newList);
        }

        /**
         * @return the step, which warnings are collected
         */
        public InfoMessageGetter getStep() {
            return step;
        }

        /**
         * @return the warnings of this step
         */
        public List<Warning> getWarnings() {
            return warnings;
        }

        /**
         * Set the display name of the step.
         * 
         * @param stepDisplayName the localized display name of the step.
         */
        public void setStepDisplayName(String stepDisplayName) {
            this.stepDisplayName = stepDisplayName;
        }

        /**
         * Get the display name of the step.
         * 
         * @return the localized display name of the step.
         */
        public String getStepDisplayName() {
            return stepDisplayName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Matches equals: the display name is used once set, otherwise the step object's own
            // hash.
            result = prime * result + ((stepDisplayName == null) ? ((step != null) ? step.hashCode() : 0)
                    : stepDisplayName.hashCode());
            result = prime * result + ((warnings == null) ? 0 : warnings.hashCode());
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            // Entries are equal by display name; step identity is compared only while neither
            // entry has a name.
            Entry other = (Entry)obj;
            if (stepDisplayName == null) {
                if (other.stepDisplayName != null) {
                    return false;
                }
                if (!Objects.equals(step, other.step)) {
                    return false;
                }
            } else if (!stepDisplayName.equals(other.stepDisplayName)) {
                return false;
            }
            if (warnings == null) {
                if (other.warnings != null) {
                    return false;
                }
            } else if (!warnings.equals(other.warnings)) {
                return false;
            }
            return true;
        }
    }

    @JsonData
    public static class Warning {

        private LEVEL level;

        /**
         * Transient like Entry.step; its text reaches the client only through message.
         */
        private transient InfoMessageGetter i18n;

        private String message;

        @SuppressWarnings("unused")
        private Warning() {
            // needed for JSON
        }

        /**
         * Creates a new {@link Warning}
         * 
         * @param level the LEVEL of the warning
         * @param i18n the message
         */
        public Warning(LEVEL level, InfoMessageGetter i18n) {
            // message stays null until localize or setMessage, so equality falls back to the i18n
            // object.
            this.level = level;
            this.i18n = i18n;
        }

        /**
         * @return the localized message
         */
        public String getMessage() {
            return message;
        }

        /**
         * Sets the localized message
         * 
         * @param message the localized message
         */
        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * @return the level of the warning
         */
        public LEVEL getLevel() {
            return level;
        }

        /**
         * @return the i18n
         */
        public InfoMessageGetter getI18n() {
            return i18n;
        }

        /**
         * @see Object#hashCode()
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((level == null) ? 0 : level.hashCode());
            // Matches equals: the message text once set, otherwise the i18n object's own hash.
            result = prime * result + ((message == null) ? ((i18n != null) ? i18n.hashCode() : 0) : message.hashCode());
            return result;
        }

        /**
         * @see Object#equals(Object)
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Warning other = (Warning)obj;
            if (level != other.level) {
                return false;
            }
            if (message == null) {
                if (other.message != null) {
                    return false;
                }
                if (!Objects.equals(i18n, other.i18n)) {
                    return false;
                }
            } else if (!message.equals(other.message)) {
                return false;
            }
            return true;
        }
    }

    @JsonData
    public static enum LEVEL {
                              /** Error */
                              ERROR,
                              /** Warning */
                              WARNING,
                              /** Information */
                              INFO
    }

    private List<Entry> entries = new ArrayList<>();

    private boolean closed = false;

    /** {@inheritDoc}} */
    @Override
    public void info(InfoMessageGetter warning) {
        addWarning(warning, LEVEL.INFO);
    }

    /** {@inheritDoc}} */
    @Override
    public void warn(InfoMessageGetter warning) {
        addWarning(warning, LEVEL.WARNING);
    }

    /** {@inheritDoc}} */
    @Override
    public void error(InfoMessageGetter warning) {
        addWarning(warning, LEVEL.ERROR);
    }

    /** {@inheritDoc}} */
    @Override
    public boolean hasErrors() {
        // Scans every entry, including the open one of the step that is currently executing.
        return entries.stream().anyMatch(e -> e.warnings.stream().anyMatch(w -> w.level == LEVEL.ERROR));
    }

    /** {@inheritDoc}} */
    @Override
    public boolean hasInfos() {
        return entries.stream().anyMatch(e -> e.warnings.stream().anyMatch(w -> w.level == LEVEL.INFO));
    }

    /** {@inheritDoc}} */
    @Override
    public boolean hasWarnings() {
        return entries.stream().anyMatch(e -> e.warnings.stream().anyMatch(w -> w.level == LEVEL.WARNING));
    }

    private void addWarning(InfoMessageGetter warning, LEVEL level) {
        // Warnings may only be added after startStep or startAfterLastStep and before close.
        if (entries.isEmpty() || closed) {
            throw new IllegalStateException(
                    "No Step is currently executing. You can only call this when a step is executed!");
        }
        // Warnings always go to the last entry, which belongs to the step currently executing.
        Entry entry = entries.get(entries.size() - 1);
        // at most 30 warnings are kept per entry
        if (entry.warnings.size() < 30) {
            // Beyond 30 the warning is silently dropped; the limit counts duplicates that localize
            // would remove later.
            entry.warnings.add(new Warning(level, warning));
        }

    }

    /**
     * Start a new entry with the given step
     * 
     * @param step the new step
     */
    public void startStep(SetupStep<?> step) {
        // The previous step's entry is dropped if it collected nothing, so only steps with
        // warnings remain, plus the open entry.
        removeEmptyLastEntry();
        // The name is looked up lazily, when localize calls the getter.
        entries.add(new Entry(() -> step.getStepDisplayName()));

    }

    private void removeEmptyLastEntry() {
        if (!entries.isEmpty() && entries.get(entries.size() - 1).getWarnings().isEmpty()) {
            entries.remove(entries.size() - 1);
        }
    }

    /**
     * @return Get the entries as new Array without removing the "open entry".
     */
    public List<Entry> getEntries() {
        // Copies only the list; the Entry objects themselves are shared.
        return new ArrayList<>(entries);
    }

    /**
     * Start a after last step entry
     */
    public void startAfterLastStep() {
        removeEmptyLastEntry();
        entries.add(new Entry(
                () -> SetupWizardPlugin.MSG.getMsg("stepExecutionWarnings.AfterLastStep")));

    }

    /**
     * Closes this warnings object. After this no more warnings can be added, and the current warnings instance is
     * unset.
     */
    public void close() {
        // Runs before closing so an open entry without warnings is not kept.
        removeEmptyLastEntry();
        closed = true;
        // From here on addWarning throws, because closed is set.
        StepExecutionWarnings.set(null);
    }

}
