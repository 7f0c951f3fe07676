package com.inet.setupwizard.basicsteps.plugins;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Provides information which plugins shall be activated or removed, based on the currently known plugins and their
 * status.
 */
public interface PluginActivationInformation {

    /**
     * @return true, if this information shall also be applied without a product update; false by default
     */
    default boolean isApplicableWithoutProductUpdate() {
        return false;
    }

    /**
     * @param availableAndAutoActivatablePlugins all known plugins mapped to their status
     * @return list or null, if no plugins were found that should be added
     */
    @Nullable
    List<String> getPluginsToActivate(Map<String, Boolean> availableAndAutoActivatablePlugins);

    /**
     * Unlike getPluginsToActivate, the default returns an empty list rather than null, so an
     * implementation that only activates plugins removes nothing.
     */
    default @Nullable List<String> getPluginsToRemove(Map<String, Boolean> availableAndAutoActivatablePlugins) {
        return Collections.emptyList();
    }
}
