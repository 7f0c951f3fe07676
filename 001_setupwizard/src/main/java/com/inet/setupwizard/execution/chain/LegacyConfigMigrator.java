/*
 * Moves setup state from the legacy single-version config to a per-plugin version map. The
 * migrator runs two steps in a fixed order. The first step recovers a legacy version from an old
 * stored setup chain. The second step turns that legacy version into the per-plugin map. Both
 * steps read and write the same config values that ExecutionChainCtrl declares, so the first
 * step's output is the second step's input.
 */
package com.inet.setupwizard.execution.chain;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationMigrator;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.shared.utils.Version;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class takes the config values from the legacy implementation and migrates them to the new implementation
 *
 */
public class LegacyConfigMigrator implements ConfigurationMigrator
{
    /*
     * Ids of the plugins that get the legacy last migrated version.
     * 
     * BEWARE: when renaming a plugin id this will break the migration; if needed update this list manually
     */
    private static final Set<String> knownPluginIds = new HashSet<>();
    /**
     * Fills the set once, when the class loads. Only loaded plugins whose id appears here inherit
     * the legacy version. A loaded plugin missing from this set gets no entry in the new map.
     * Because this is a set, an id added twice is stored only once.
     */
    static
    {
        knownPluginIds.add( "addons" );
        knownPluginIds.add( "addrecipientstocc" );
        knownPluginIds.add( "adhocreporting" );
        knownPluginIds.add( "attachments" );
        knownPluginIds.add( "chatbot" );
        knownPluginIds.add( "chat" );
        knownPluginIds.add( "chatuserlist" );
        knownPluginIds.add( "swingclient" );
        knownPluginIds.add( "dataimport" );
        knownPluginIds.add( "HelpDeskDesktopClient" );
        knownPluginIds.add( "diagnostics.helpdesk" );
        knownPluginIds.add( "dynamicresource" );
        knownPluginIds.add( "grabaccess" );
        knownPluginIds.add( "knowledgebase" );
        knownPluginIds.add( "livesupport" );
        knownPluginIds.add( "maintenance.helpdesk" );
        knownPluginIds.add( "mobilerpc" );
        knownPluginIds.add( "pgp" );
        knownPluginIds.add( "push.helpdesk" );
        knownPluginIds.add( "quickticket" );
        knownPluginIds.add( "reporting" );
        knownPluginIds.add( "reporttree" );
        knownPluginIds.add( "helpdesk" );
        knownPluginIds.add( "helpdesksetupwizard" );
        knownPluginIds.add( "taskplanner.helpdesk" );
        knownPluginIds.add( "HelpDesk-JTAPI" );
        knownPluginIds.add( "ticketlist" );
        knownPluginIds.add( "userandgroupmanager" );
        knownPluginIds.add( "adhoc" );
        knownPluginIds.add( "htmlviewer.toolbar" );
        knownPluginIds.add( "datasource.cassandra" );
        knownPluginIds.add( "reporting" );
        knownPluginIds.add( "decoder.pdf" );
        knownPluginIds.add( "decoder.svg" );
        knownPluginIds.add( "designer" );
        knownPluginIds.add( "htmlprompt" );
        knownPluginIds.add( "remoteprinting" );
        knownPluginIds.add( "designer" );
        knownPluginIds.add( "diagnostics.reporting" );
        knownPluginIds.add( "maintenance.reporting" );
        knownPluginIds.add( "processbridge.reporting" );
        knownPluginIds.add( "sampledatabase" );
        knownPluginIds.add( "crsetupwizard" );
        knownPluginIds.add( "statistics.reporting" );
        knownPluginIds.add( "taskplanner.reporting" );
        knownPluginIds.add( "datasource" );
        knownPluginIds.add( "facturx" );
        knownPluginIds.add( "datasource.mongodb" );
        knownPluginIds.add( "promptdialog" );
        knownPluginIds.add( "ReportViewer" );
        knownPluginIds.add( "apache-poi" );
        knownPluginIds.add( "pdfc" );
        knownPluginIds.add( "analysis.language" );
        knownPluginIds.add( "command.jsonexport" );
        knownPluginIds.add( "pdfccore" );
        knownPluginIds.add( "parser.docx" );
        knownPluginIds.add( "filter.area" );
        knownPluginIds.add( "filter.baselinetable" );
        knownPluginIds.add( "filter.cmappatch" );
        knownPluginIds.add( "filter.headerfooter" );
        knownPluginIds.add( "filter.hiderotation" );
        knownPluginIds.add( "filter.invisibleelements" );
        knownPluginIds.add( "filter.multicolumn" );
        knownPluginIds.add( "filter.ocr" );
        knownPluginIds.add( "filter.pagerange" );
        knownPluginIds.add( "filter.regex" );
        knownPluginIds.add( "filter.texttransform" );
        knownPluginIds.add( "filter.urllookup" );
        knownPluginIds.add( "pdfc.gui" );
        knownPluginIds.add( "parser.image" );
        knownPluginIds.add( "PDFClassify" );
        knownPluginIds.add( "maintenance.pdfc" );
        knownPluginIds.add( "parser.postscript" );
        knownPluginIds.add( "processbridge.pdfc" );
        knownPluginIds.add( "comparison.rpc" );
        knownPluginIds.add( "pdfcserver" );
        knownPluginIds.add( "pdfcsetupwizard" );
        knownPluginIds.add( "taskplanner.pdfc" );
        knownPluginIds.add( "ocr.tesseract" );
        knownPluginIds.add( "parser.text" );
        knownPluginIds.add( "comparison.api" );
        knownPluginIds.add( "comparison.webgui" );
        knownPluginIds.add( "parser.pdf.config" );
        knownPluginIds.add( "parser.pdf" );
        knownPluginIds.add( "authentication.oauth" );
        knownPluginIds.add( "authentication.product" );
        knownPluginIds.add( "authentication.token" );
        knownPluginIds.add( "authentication.twofactor" );
        knownPluginIds.add( "collaboration" );
        knownPluginIds.add( "configuration" );
        knownPluginIds.add( "diagnostics" );
        knownPluginIds.add( "discord" );
        knownPluginIds.add( "embeddedwebsites" );
        knownPluginIds.add( "EmfParser" );
        knownPluginIds.add( "errorhandler" );
        knownPluginIds.add( "help" );
        knownPluginIds.add( "helpswing" );
        knownPluginIds.add( "imageio.ext" );
        knownPluginIds.add( "maintenance" );
        knownPluginIds.add( "push" );
        knownPluginIds.add( "inetcore" );
        knownPluginIds.add( "inetswingcore" );
        knownPluginIds.add( "webserver" );
        knownPluginIds.add( "jobmanager.webapi" );
        knownPluginIds.add( "jpeg2000" );
        knownPluginIds.add( "mail" );
        knownPluginIds.add( "meetup" );
        knownPluginIds.add( "msteams" );
        knownPluginIds.add( "notification" );
        knownPluginIds.add( "PDFParser" );
        knownPluginIds.add( "persistence" );
        knownPluginIds.add( "pluginstore.client" );
        knownPluginIds.add( "pluginstore.server" );
        knownPluginIds.add( "processbridge" );
        knownPluginIds.add( "proxy" );
        knownPluginIds.add( "remotegui" );
        knownPluginIds.add( "repository" );
        knownPluginIds.add( "setupwizard" );
        knownPluginIds.add( "theme" );
        knownPluginIds.add( "statistics" );
        knownPluginIds.add( "taskplanner" );
        knownPluginIds.add( "taskplanner.discord" );
        knownPluginIds.add( "taskplanner.ftp" );
        knownPluginIds.add( "taskplanner.http" );
        knownPluginIds.add( "taskplanner.irc" );
        knownPluginIds.add( "translations" );
        knownPluginIds.add( "usersandgroupsmanager" );
        knownPluginIds.add( "webapi.core" );
        knownPluginIds.add( "webserver.defender" );
    }

    /**
     * The chain step must come first. It may write SETUP_LAST_MIGRATED_VERSION, and
     * migratePluginVersions reads that value. If the calls were swapped, a version recovered from
     * the chain would not be migrated until the next run.
     */
    @Override
    public void migrate( Configuration config )
    {
        migrateVersionFromChain();
        migratePluginVersions();
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private void migrateVersionFromChain()
    {
        // If either the legacy version or a non-empty plugin map already exists, the installation
        // is already migrated or has its version stored elsewhere. Reading the chain would then
        // add nothing.
        if( ExecutionChainCtrl.LAST_MIGRATED_VERSION.get() != null || !ExecutionChainCtrl.LAST_MIGRATED_PLUGIN_VERSIONS.get().isEmpty() )
        {
            // already set, no need to try to fetch it from the chain
            return;
        }

        // A null chain value means no chain was ever stored, so there is no version to recover.
        if( ExecutionChainCtrl.SETUP_CHAIN_KEY.getCurrent() != null )
        {
            // parse the string value to json object
            try
            {
                // filled by the parser with the raw values of the parsed objects
                Map map = new HashMap<>();
                // The third argument is filled by the parser with the raw values of each parsed
                // object, keyed by that object. This keeps fields that the current
                // SetupExecutionChain class no longer declares.
                ExecutionChainCtrl.SetupExecutionChain chain = new Json().fromJson( (String)ExecutionChainCtrl.SETUP_CHAIN_KEY.getCurrent(),
                                                                 ExecutionChainCtrl.SetupExecutionChain.class, map );
                // Looks up the raw field map of the parsed chain itself. This is how a legacy
                // field such as versionStr stays readable after deserialization.
                Map<String, String> chainValues = (Map<String, String>)map.get( chain );

                // Only the presence of versionStr is checked; its value is never read. Any chain
                // that has this field gets the same fixed version written to the legacy key.
                if( chainValues != null && chainValues.get( "versionStr" ) != null )
                {
                    // set the LAST_MIGRATED_VERSION - this will then be migrated below to LAST_MIGRATED_PLUGIN_VERSIONS
                    ConfigurationManager.getInstance().getCurrent().put( ExecutionChainCtrl.SETUP_LAST_MIGRATED_VERSION,
                                                                         "21.4.7373" );
                }
            }
            catch( JsonException e )
            {
                // An unreadable chain is logged only at debug level. The legacy key then stays
                // unset, so migratePluginVersions does nothing.
                SetupLogger.LOGGER.debug( e );
            }
        }
    }

    /**
     * Spreads the legacy version over the core plugin and the known plugins, then removes the
     * legacy value and the stored chain.
     */
    private void migratePluginVersions()
    {
        ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
        Map<String, String> pluginVersions = ExecutionChainCtrl.LAST_MIGRATED_PLUGIN_VERSIONS.get();
        Version version = ExecutionChainCtrl.LAST_MIGRATED_VERSION.get();
        // Runs only when the new map is empty and a legacy version exists. Afterwards the map
        // holds entries and the legacy key is null, so running it again does nothing. For example,
        // with legacy version V and loaded plugins "inetcore", "pdfc" and "custom", the map
        // becomes {inetcore: V, pdfc: V}. The plugin "custom" gets no entry because it is not in
        // the set.
        if( pluginVersions.isEmpty() && version != null )
        {

            // The core plugin id is taken from the plugin manager and gets an entry whether or not
            // it is listed in knownPluginIds.
            pluginVersions.put( serverPluginManager.getCorePluginId(), version.toString() );

            // Only loaded plugins are considered. A known plugin that is not loaded at migration
            // time gets no entry.
            for( String pluginId : serverPluginManager.getLoadedPlugins() )
            {
                if( knownPluginIds.contains( pluginId ) )
                {
                    pluginVersions.put( pluginId, version.toString() );
                }
            }
            // write the values
            ConfigurationManager.getInstance().getCurrent().put( ConfigKey.SETUP_LAST_MIGRATED_PLUGIN_VERSIONS,
                                                                 new Json().toJson( pluginVersions ) );
            // and remove the legacy values
            ConfigurationManager.getInstance().getCurrent().put( ExecutionChainCtrl.SETUP_LAST_MIGRATED_VERSION, null );

            // The stored chain is cleared after the versions are written.
            // ExecutionChainCtrl.loadSetupChain starts a new empty chain when this key is null.
            SetupLogger.LOGGER.info( "Migrated old LastMigratedVersion to LastMigratedPluginVersions" );

            // clean up the setup chain, it will be recreated if necessary
            ConfigurationManager.getInstance().getCurrent().put( ExecutionChainCtrl.SETUP_CHAIN_KEY, null );
        }
    }
}
