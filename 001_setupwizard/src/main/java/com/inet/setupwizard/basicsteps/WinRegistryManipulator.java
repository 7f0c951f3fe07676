package com.inet.setupwizard.basicsteps;

import com.inet.lib.util.PreferencesUtils;
import com.inet.setupwizard.api.SetupLogger;

import java.util.Arrays;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

/**
 * This class can move/copy data source definitions and cc configurations in the Windows Registry.
 */
public class WinRegistryManipulator
{

    private final CommandExecutor commandExecutor = new CommandExecutor();

    /**
     * Registry path containing configurations for 32-bit apps on 64-bit Windows
     */
    private final String configNode32;

    /**
     * Registry path containing configurations for native 64-bit apps
     */
    private final String configNode64;

    private final String dataSourcesNode32;

    private final String dataSourcesNode64;

    /**
     * E.g. rootNode "HKEY_LOCAL_MACHINE" gives configNode64
     * "HKEY_LOCAL_MACHINE\SOFTWARE\JavaSoft\Prefs\com\inet\report\config\cc"; each "\\" in the
     * literals is one backslash.
     */
    private WinRegistryManipulator( String rootNode )
    {
        configNode32 = rootNode + "\\SOFTWARE\\Wow6432Node\\JavaSoft\\Prefs\\com\\inet\\report\\config\\cc";
        configNode64 = rootNode + "\\SOFTWARE\\JavaSoft\\Prefs\\com\\inet\\report\\config\\cc";
        dataSourcesNode32 = rootNode + "\\SOFTWARE\\Wow6432Node\\JavaSoft\\Prefs\\com\\inet\\report\\config\\datasource";
        dataSourcesNode64 = rootNode + "\\SOFTWARE\\JavaSoft\\Prefs\\com\\inet\\report\\config\\datasource";
    }

    /**
     * Create a {@link WinRegistryManipulator} that operates on the system nodes.
     * 
     * @return a {@link WinRegistryManipulator} that operates on the system nodes.
     */
    public static WinRegistryManipulator forSystemNode()
    {
        return new WinRegistryManipulator( "HKEY_LOCAL_MACHINE" );
    }

    /**
     * Create a {@link WinRegistryManipulator} that operates on the current users node.
     * 
     * @return a {@link WinRegistryManipulator} that operates on the current users node.
     */
    public static WinRegistryManipulator forCurrentUserNode()
    {
        return new WinRegistryManipulator( "HKEY_CURRENT_USER" );
    }

    /**
     * Does a nonempty key for datasources exist in Win64 Registry?
     * 
     * @return true, if the datasources key (Prefs/com/inet/report/config/datasource) exists in the Win64 Registry
     *         node.
     * @throws CommandExecutor.UnsuccessfulExecutionException
     *             if command could not be executed successfully
     */
    public boolean doesNonEmptyDataSourcesNodeExistInNode64() throws CommandExecutor.UnsuccessfulExecutionException
    {
        return hasNonEmptyKey( dataSourcesNode64 );
    }

    /**
     * Does a nonempty key for datasources exist in Wow6432Registry node?
     *
     * @return true, if the datasources key (Prefs/com/inet/report/config/datasource) exists in the Wow6432 Registry
     *         node.
     * @throws CommandExecutor.UnsuccessfulExecutionException
     *             if command could not be executed successfully
     */
    public boolean doesNonEmptyDataSourcesNodeExistInNode32() throws CommandExecutor.UnsuccessfulExecutionException
    {
        return hasNonEmptyKey( dataSourcesNode32 );
    }

    /**
     * Does a key for datasources exist in Win64 Registry?
     * 
     * @return true, if the datasources key (Prefs/com/inet/report/config/datasource) exists in the Win64 Registry
     *         node.
     * @throws CommandExecutor.UnsuccessfulExecutionException
     *             if command could not be executed successfully
     */
    public boolean doesDataSourcesNodeExistInNode64() throws CommandExecutor.UnsuccessfulExecutionException
    {
        return keyExists( dataSourcesNode64 );
    }

    /**
     * Does a key for datasources exist in Wow6432Registry node?
     *
     * @return true, if the datasources key (Prefs/com/inet/report/config/datasource) exists in the Wow6432 Registry
     *         node.
     * @throws CommandExecutor.UnsuccessfulExecutionException
     *             if command could not be executed successfully
     */
    public boolean doesDataSourcesNodeExistInNode32() throws CommandExecutor.UnsuccessfulExecutionException
    {
        return keyExists( dataSourcesNode32 );
    }

    /**
     * Does a key for given configuration name exist in Win64 Registry?
     * 
     * @param configurationName
     *            - Name of the configuration to look for
     * @return true, if the given configuration is found in the Win64 Registry node.
     * @throws CommandExecutor.UnsuccessfulExecutionException
     *             if command could not be executed successfully
     */
    public boolean doesConfigExistInNode64( String configurationName ) throws CommandExecutor.UnsuccessfulExecutionException
    {
        return configExistsInNode( escapeConfigName( configurationName ), configNode64 );
    }

    /**
     * Does a key for given configuration name exist in Wow6432Node?
     * 
     * @param configurationName
     *            - Name of the configuration to look for
     * @return true, if the given configuration is found in the Wow6432 Registry node.
     * @throws CommandExecutor.UnsuccessfulExecutionException
     *             if command could not be executed successfully
     */
    public boolean doesConfigExistInNode32( String configurationName ) throws CommandExecutor.UnsuccessfulExecutionException
    {
        return configExistsInNode( escapeConfigName( configurationName ), configNode32 );
    }

    /**
     * Creates the datasource key under the Win64 Registry node, if the key does not yet exist.
     * 
     * @throws CommandExecutor.UnsuccessfulExecutionException
     *             if command could not be executed successfully
     */
    public void createDataSourcesNode64IfDoesNotExist() throws CommandExecutor.UnsuccessfulExecutionException
    {
        createKeyIfMissing( dataSourcesNode64 );
    }

    /**
     * Escapes a configuration name, thus converts it into 'registry format' by inserting a '/' before each upper
     * case letter.
     * 
     * @param name
     *            unescaped configuration name
     * @return escaped configuration name
     */
    private String escapeConfigName( String name )
    {
        StringBuilder builder = new StringBuilder();
        // E.g. "ApplicationServer" becomes "/Application/Server"; names without upper case letters
        // are unchanged.
        for( char c : name.toCharArray() )
        {
            if( Character.isUpperCase( c ) )
                builder.append( '/' );
            builder.append( c );
        }
        return builder.toString();
    }

    /**
     * Copies the configuration with the given name from the Wow6432 Registry node to the Win64 Registry node.
     * 
     * @param configurationName
     *            - the name of the configuration to copy.
     * @throws CommandExecutor.UnsuccessfulExecutionException
     *             if command could not be executed successfully
     */
    public void copyConfigurationFromNode32ToNode64( String configurationName ) throws CommandExecutor.UnsuccessfulExecutionException
    {
        String escapedConfigurationName = escapeConfigName( configurationName );
        String subkey32 = configNode32 + "\\" + escapedConfigurationName;
        String subkey64 = configNode64 + "\\" + escapedConfigurationName;
        // Existence is checked with the escaped registry name, but deletion goes through
        // Preferences with the unescaped name, as that API does its own escaping. Deleting first
        // keeps values of the old entry from surviving the copy.
        if( configExistsInNode( escapedConfigurationName, configNode64 ) )
            deleteKeyFromPreferences( "com/inet/report/config/cc/" + configurationName );
        copyKey( subkey32, subkey64 );
    }

    private boolean configExistsInNode( String configurationName, String rootNode ) throws CommandExecutor.UnsuccessfulExecutionException
    {
        // keyExists comes first because reg query on a missing node exits nonzero, which
        // listSubkeys would throw rather than return empty.
        boolean configExistsInNode = keyExists( rootNode )
                        && listSubkeys( rootNode ).contains( configurationName );
        SetupLogger.LOGGER.info( "Does key '" + configurationName + "' exist in node '" + rootNode + "'? "
                        + configExistsInNode );
        return configExistsInNode;
    }

    /**
     * Copies data sources from the Wow6432 Registry node to the Win64 Registry node. Any previously existing data
     * sources under the Win64 node will be overwritten with the data sources from the Wow6432 node!
     * 
     * @throws CommandExecutor.UnsuccessfulExecutionException
     *             if command could not be executed successfully
     * 
     */
    public void copyDataSourcesFromNode32ToNode64() throws CommandExecutor.UnsuccessfulExecutionException
    {

        // Only data sources present under both nodes are deleted from the 64-bit node. Ones found
        // only there are kept and remain after the copy.
        List<String> datasourceKeys32 = commonSubkeys( dataSourcesNode32, dataSourcesNode64 );
        List<String> absoluteKeysNode64 = prefixWithPath( datasourceKeys32, dataSourcesNode64 );

        // Deleted before copying, so each copied data source holds only the values from the 32-bit
        // node.
        deleteKeys( absoluteKeysNode64 );

        copyKey( dataSourcesNode32, dataSourcesNode64 );
    }

    /*
     * Return all keys that are subkeys of both nodes. E.g. returns "ApplicationServer" if for both nodes exists a
     * subkey 'ApplicationServer'. Key names are relative paths.
     */
    private List<String> commonSubkeys( String firstRootNode, String secondRootNode ) throws CommandExecutor.UnsuccessfulExecutionException
    {
        List<String> firstSubkeys = listSubkeys( firstRootNode );
        List<String> secondSubkeys = listSubkeys( secondRootNode );
        // retainAll keeps the first list's order and compares names exactly, e.g. [A, B] and [B,
        // C] give [B].
        firstSubkeys.retainAll( secondSubkeys );
        return firstSubkeys;
    }

    /*
     * Creates a key if not already existing.
     */
    private void createKeyIfMissing( String path64 ) throws CommandExecutor.UnsuccessfulExecutionException
    {
        if( !keyExists( path64 ) )
        {
            // /f suppresses the confirmation prompt, which would otherwise leave the child waiting
            // for input.
            String addDataSourcesNode64CmdFormat = "reg add \"%s\" /f";
            commandExecutor.executeCommand( String.format( addDataSourcesNode64CmdFormat, path64 ) );
        }
    }

    private boolean keyExists( String path ) throws CommandExecutor.UnsuccessfulExecutionException
    {
        try
        {
            // Only the exit status matters here; exit 0 means the key was found.
            commandExecutor.executeCommand( String.format( "reg query \"%s\"", path ) );
            return true;
        }
        catch( CommandExecutor.UnsuccessfulExecutionException ex )
        {
            // exit status 1 means the key does not exist; a missing exit status is a real failure
            int exitStatus = ex.getExitStatus().orElse( -1 );
            if( exitStatus == 1 )
            {
                return false;
            }
            throw ex;
        }
    }

    private boolean hasNonEmptyKey( String keyName ) throws CommandExecutor.UnsuccessfulExecutionException
    {
        try
        {
            // Any non-blank output counts as nonempty. Exit status 1 yields false, and other
            // failures propagate.
            String cmdOutput = commandExecutor.executeCommand( String.format( "reg query \"%s\"", keyName ) );
            return !cmdOutput.trim().isEmpty();
        }
        catch( CommandExecutor.UnsuccessfulExecutionException ex )
        {
            int exitStatus = ex.getExitStatus().orElse( -1 );
            if( exitStatus == 1 )
            {
                return false;
            }
            throw ex;
        }
    }

    private void copyKey( String from, String to ) throws CommandExecutor.UnsuccessfulExecutionException
    {
        SetupLogger.LOGGER.info( "copy key: " + from + " to " + to );
        // /s copies all subkeys, and /f overwrites existing entries without prompting.
        String copyCommand = "reg copy \"%s\" \"%s\" /s /f";
        String cmd = String.format( copyCommand, from, to );
        commandExecutor.executeCommand( cmd );
    }

    private void deleteKeys( List<String> keysToDelete ) throws CommandExecutor.UnsuccessfulExecutionException
    {
        for( String keyToDelete : keysToDelete )
        {
            deleteKey( keyToDelete );
        }
    }

    private void deleteKey( String keyName ) throws CommandExecutor.UnsuccessfulExecutionException
    {
        SetupLogger.LOGGER.info( "Delete key: " + keyName );
        // /f deletes without asking for confirmation.
        String deleteCommand = "reg delete \"%s\" /f";
        String cmd = String.format( deleteCommand, keyName );
        commandExecutor.executeCommand( cmd );
    }

    /**
     * Expects a preferences path relative to the system root with '/' separators, e.g.
     * "com/inet/report/config/cc/" plus a name.
     */
    private void deleteKeyFromPreferences( String preferencesPath ) throws CommandExecutor.UnsuccessfulExecutionException
    {
        Preferences sysRoot = PreferencesUtils.systemRoot();
        try
        {
            // node() creates the node when missing; the only caller passes a path after the
            // registry check found the configuration.
            Preferences config64 = sysRoot.node( preferencesPath );
            SetupLogger.LOGGER.info( "Delete key by java prefs: " + config64.absolutePath() );
            // The parent is fetched before removeNode, since most methods of a removed node throw
            // IllegalStateException.
            Preferences cc = config64.parent();
            // delete key
            config64.removeNode();
            // persist the removal
            cc.flush();
        }
        catch( BackingStoreException e )
        {
            // Wrapped so callers handle one exception type; its exit status is empty.
            throw new CommandExecutor.UnsuccessfulExecutionException( e );
        }
    }

    private List<String> prefixWithPath( List<String> relativeKeys, String path )
    {
        // E.g. relative "ApplicationServer" under path P gives "P\ApplicationServer".
        return relativeKeys.stream().map( relative -> path + "\\" + relative ).collect( Collectors.toList() );
    }

    /*
     * Return subkeys of a node, relative to the node. Output lines of the query like
     * "key\subkey1" (if key\subkey1 is registry node)
     * "key\subkey2"
     * ...
     * result in "subkey1", "subkey2", ...
     */
    private List<String> listSubkeys( String key ) throws CommandExecutor.UnsuccessfulExecutionException
    {
        String subkeysCommand = "reg query \"%s\"";
        String cmd = String.format( subkeysCommand, key );
        String queryOutput = commandExecutor.executeCommand( cmd );
        // Splitting on "\n" matches how CommandExecutor joins output lines.
        String[] cmdOutputLines = queryOutput.split( "\n" );
        List<String> cmdOutput = Arrays.asList( cmdOutputLines );
        // Only lines beginning with the key plus a backslash are taken as subkeys; other lines are
        // skipped. E.g. key K and line "K\Sub" give "Sub". The prefix match is case-sensitive.
        return cmdOutput.stream().filter( line -> line.startsWith( key + "\\" ) ).map( line -> line.substring( key.length() + 1 ) ).collect( Collectors.toList() );
    }
}
