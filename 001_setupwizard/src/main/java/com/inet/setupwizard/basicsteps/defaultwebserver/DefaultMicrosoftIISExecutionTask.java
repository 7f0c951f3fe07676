package com.inet.setupwizard.basicsteps.defaultwebserver;

import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.basicsteps.CommandExecutor;
import com.inet.setupwizard.basicsteps.defaultwebserver.resources.DefaultResourceExtractor;
import com.inet.setupwizard.basicsteps.webserver.ListenerPortSetter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Execution task that runs when the server is supposed to set up using the default web
 * server (IIS)
 */
public class DefaultMicrosoftIISExecutionTask {

    private final CommandExecutor commandExecutor;

    private final Path installationDir;

    private final ListenerPortSetter listenerPortSetter;

    private final DefaultResourceExtractor resourceExtractor;


    /**
     * Creates an instance.
     * 
     * @param installationDir the path of the root folder that holds all programs and
     *            files of this application's installation.
     * @param listenerPortSetter sets the port the server is listening to in the current
     *            config
     * @throws IllegalArgumentException if <code>installationDir</code> or
     *             <code>listenerPortSetter</code> is <code>null</code>
     */
    public DefaultMicrosoftIISExecutionTask( Path installationDir, ListenerPortSetter listenerPortSetter )
    {
        super();
        this.commandExecutor = new CommandExecutor();
        this.resourceExtractor = new DefaultResourceExtractor();
        this.listenerPortSetter = listenerPortSetter;

        if( installationDir == null )
        {
            throw new IllegalArgumentException( "installation directory path must not be null" );
        }
        if( listenerPortSetter == null )
        {
            throw new IllegalArgumentException( "listener port setter must not be null" );
        }
        this.installationDir = installationDir;
    }

    /**
     * Executes the necessary steps to set up the default Server with default IIS <br>
     * <br>
     */
    public void executeNewInstallation( String context, String protocols ) throws StepExecutionException
    {
        // Resources are copied first so the IIS application registered next points at a filled
        // folder. The listener port is written only after both steps succeeded.
        copyIisResources();
        configureIisApplication( context, protocols );
        listenerPortSetter.setPortThatServerIsListeningOnIntoCurrentConfig();
    }

    /**
     * Copies the IIS resources again and reconfigures the IIS application. Errors are
     * reported as step execution warnings.
     */
    public void executeUpdate( String context, String protocols )
    {
        try
        {
            copyIisResources();
            // This will update contexts with other protocols or contexts
            configureIisApplication( context, protocols );
        }
        catch( StepExecutionException e )
        {
            // Unlike a new installation, a failure here does not abort the step and the listener
            // port is not touched. The message is only recorded as a warning.
            StepExecutionWarnings.get().error( e::getMessage );
        }
    }

    private void copyIisResources() throws StepExecutionException
    {
        Path iisPath = this.installationDir.resolve( "IIS" );
        try
        {
            // Only the last level is created. A missing installation directory makes
            // createDirectory fail, which surfaces as a StepExecutionException.
            if( !Files.exists( iisPath ) )
            {
                Files.createDirectory( iisPath );
            }
            resourceExtractor.copyResourceToDir( "index.htm", iisPath );
            resourceExtractor.copyResourceToDir( "web.config", iisPath );
            resourceExtractor.copyResourceToDir( "ClientProxy.vb", iisPath );
            resourceExtractor.copyResourceToDir( "default.aspx", iisPath );
        }
        catch( IOException e )
        {
            throw new StepExecutionException( e );
        }

    }

    private void configureIisApplication( String context, String protocols ) throws StepExecutionException
    {
        // Create context and set protocols
        Path appCmd = Paths.get( System.getenv( "WINDIR" ) == null ? "" : System.getenv( "WINDIR" ), "system32", "inetsrv", "appcmd.exe" );

        // Without appcmd.exe no IIS application can be registered, so this is a hard failure.
        if( Files.isExecutable( appCmd ) )
        {
            String installPath = this.installationDir.toAbsolutePath().toString();
            // For context "app" this registers path "/app" under "Default Web Site", with
            // <installationDir>\IIS as its physical folder, filled by copyIisResources.
            runAppCmd( appCmd, "add", "app", "/site.name:Default Web Site", "/path:/" + context,
                       "/physicalPath:" + installPath + "\\IIS", "/applicationPool:DefaultAppPool" );
            // The application name is the site name plus the path, e.g. "Default Web Site/app" for
            // context "app".
            runAppCmd( appCmd, "set", "app", "/app.name:Default Web Site/" + context, "/enabledProtocols:" + protocols );
        }
        else
        {
            throw new StepExecutionException( "The AppCmd.exe command line could not be found" );
        }
    }

    private void runAppCmd( Path appCmd, String... arguments ) throws StepExecutionException
    {
        try
        {
            StringBuilder cmdBuilder = new StringBuilder();
            // Every token is wrapped in double quotes so values with spaces, such as the site name
            // or the installation path, reach appcmd as one argument.
            cmdBuilder.append( '"' ).append( appCmd.toAbsolutePath().toString() ).append( '"' );

            for( String argument : arguments )
            {
                cmdBuilder.append( ' ' ).append( '"' ).append( argument ).append( '"' );
            }

            this.commandExecutor.executeCommand( cmdBuilder.toString() );
        }
        catch( Exception e )
        {
            throw new StepExecutionException( e );
        }
    }
}
