package com.inet.setupwizard.basicsteps.plugins;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Execute plugin migration tasks. This step uses the {@link PluginActivationInformation}
 * extensions. If a user previously had a specific plugin available and activated
 * and now that same plugin is available, this can result in a new plugin being activated automatically.
 * An example is a renaming of the plugin. A migration could help to remove an old plugin when starting the
 * migration to be able to properly replace it with a newly renamed plugin.
 */
public class PluginActivationMigrator extends SetupStep<EmptyStepConfig> {

	@Override
	public StepKey stepKey() {
		return new StepKey("pluginsMigration");
	}

	@Override
	public String getStepDisplayName() {
		return SetupWizardPlugin.MSG.getMsg("plugin.migration");
	}

	@Override
	public ExecutionRestriction getExecutionRestriction() {
		return ExecutionRestriction.ONLY_ONCE;
	}

	@Override
	public boolean hasPendingTasks() {
		// Every plugin contributing a PluginActivationInformation extension is consulted; an empty
		// list means the step has nothing to do.
		List<PluginActivationInformation> providedPluginMigratorInformation = ServerPluginManager.getInstance().get(PluginActivationInformation.class);
		if (providedPluginMigratorInformation.isEmpty()) {
			// no PluginActivationInformation provided -> should not be executed.
			SetupWizardPlugin.LOGGER.debug("No Plugins require updating the activation information.");
			return false;
		}

		// some migrator is in the loaded plugins
		Map<String, Boolean> availablePlugins = getPluginStates(true);
		SetupWizardPlugin.LOGGER.debug("Checking plugins for migration: " + providedPluginMigratorInformation.toString());
		SetupWizardPlugin.LOGGER.debug("Currently available plugins: " + availablePlugins.toString());
		//check if one of the pluginsToActivate is not loaded.
		for(Map.Entry<String, Boolean> availablePlugin : availablePlugins.entrySet() ) {
			if (!availablePlugin.getValue()) {
				// not loaded, no need to check
				continue;
			}

			for (PluginActivationInformation pluginActivationInformation : providedPluginMigratorInformation) {
				List<String> toActivate = pluginActivationInformation.getPluginsToActivate(availablePlugins);
				if (toActivate==null) {
					continue;
				}
				for (String newToActivate: toActivate) {
					SetupWizardPlugin.LOGGER.debug("checking plugin to activate: " + newToActivate + " -> " + availablePlugins.get(newToActivate));
					// A target missing from both the server and the stored configuration gives
					// null here; the null check comes first because unboxing null would throw.
					if (availablePlugins.get(newToActivate)==null || !availablePlugins.get(newToActivate)) {
						SetupWizardPlugin.LOGGER.debug("plugin '" + newToActivate + "' should be activated.");
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * List the plugins
	 * @param fetchFromServer determines whether to list the plugins of the server, if true,
	 * available plugins get the activation state "false" and loaded plugins "true". If false, then the
	 * server plugins are not considered but instead only the stored configuration of activated plugins is read. The
	 * return values are a merge of both sources.
	 * @return the plugins List, which is a mapping of plugin ids to activation state
	 */
	private Map<String, Boolean> getPluginStates(boolean fetchFromServer) {
		// Later puts win: loaded overrides available, and the stored activation config overrides
		// both.
		Map<String, Boolean> mapOfPlugins = new HashMap<>();
		Configuration config = ConfigurationManager.getInstance().getCurrent();

		if (fetchFromServer) {
			ServerPluginManager psm = ServerPluginManager.getInstance();
			// A plugin that is both available and loaded ends up true because the loaded list is
			// applied second.
			Arrays.asList(psm.getAvailablePlugins()).forEach(id -> mapOfPlugins.put(id, Boolean.FALSE));
			Arrays.asList(psm.getLoadedPlugins()).forEach(id -> mapOfPlugins.put(id, Boolean.TRUE));
		}

		if (hasConfigValue(config, ConfigKey.PLUGINS_ACTIVATED)) {
			String storedConfig = getConfigValue(config, ConfigKey.PLUGINS_ACTIVATED);
			// The stored JSON is read as a raw Map, so its values are not checked to be Boolean
			// before they overwrite the server state.
			mapOfPlugins.putAll(new Json().fromJson(storedConfig, Map.class));
		}

		return mapOfPlugins;
	}

	/**
	 * Suppressions cover the raw Map read from the stored JSON in getPluginStates.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes", "RedundantSuppression" })
	@Override
	public void execute(EmptyStepConfig stepConfig, Map<String, String> metaData) throws StepExecutionException {
		Configuration config = ConfigurationManager.getInstance().getCurrent();
		List<PluginActivationInformation> availablePluginMigratorList = ServerPluginManager.getInstance().get(PluginActivationInformation.class);
		// The server view decides which migrations apply; only the stored-config view is
		// rewritten, so server-only entries are not persisted.
		Map<String, Boolean> availablePlugins = getPluginStates(true);
		Map<String, Boolean> installedActivatedPlugins = getPluginStates(false);

		// gather plugin information to be removed and added
		Map<String, Boolean> newPluginsList = new HashMap<>();
		List<String> pluginsToRemove = new ArrayList<>();
		for(Map.Entry<String, Boolean> availablePlugin : availablePlugins.entrySet() ) {
			// Same filter as hasPendingTasks, so execute acts on the plugins that made the step
			// pending.
			if (!availablePlugin.getValue()) { //not active, no need to check
				continue;
			}

			for (PluginActivationInformation pluginActivationInformation : availablePluginMigratorList) {
				List<String> toRemove = pluginActivationInformation.getPluginsToRemove(availablePlugins);
				if (toRemove != null) {
					pluginsToRemove.addAll(toRemove);
				}
				List<String> pluginsToActivate = pluginActivationInformation.getPluginsToActivate(availablePlugins);
				if (pluginsToActivate != null) {
					// Targets are stored as true; the same id from several migrations collapses to
					// one entry.
					pluginsToActivate.stream().forEach(newId -> newPluginsList.put(newId, true));
				}
			}
		}

		// do not need to put, no entries to write
		if (newPluginsList.isEmpty() && pluginsToRemove.isEmpty()) {
			// The configuration is left untouched when no matching migration contributes anything.
			return;
		}

		// remove old entries
		pluginsToRemove.forEach(oldId ->installedActivatedPlugins.remove(oldId));

		// add new entries to the installed and activated plugins
		installedActivatedPlugins.putAll(newPluginsList);
		String newConfigEntry = new Json().toJson(installedActivatedPlugins);
		SetupWizardPlugin.LOGGER.debug("setting plugins in configuration: " + newConfigEntry);
		// Written under the same key getPluginStates reads, so a later check sees the new
		// activation state.
		config.put(ConfigKey.PLUGINS_ACTIVATED, newConfigEntry);
	}

	private static boolean hasConfigValue(Configuration config, ConfigKey configKey) {
		// Tests the raw value, so a key that only has a default counts as absent.
		return config.get(configKey.getKey()) != null;
	}

	private static String getConfigValue(Configuration config, ConfigKey configKey) {
		return config.get(configKey.getKey(), configKey.getDefault());
	}

	@Override
	public SetupStepPriority getPriority() {
		return new SetupStepPriority(10000);
	}

	@Override
	public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig) {
		return () -> SetupWizardPlugin.MSG.getMsg("migrate.plugins");
	}

	@Override
	public EmptyStepConfig updateConfiguration(StepConfigurationStorage storage, StepsRepository repository, EmptyStepConfig stepConfig, StepKey changedStep) {
		return new EmptyStepConfig();
	}

	@Override
	public boolean doesRequireToRestartServerAfterExecution(EmptyStepConfig stepConfig) {
		// A restart is always requested, even when execute returned early without writing.
		return true;
	}

}
