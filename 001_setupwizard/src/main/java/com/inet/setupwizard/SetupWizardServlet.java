/*
 * Serves the setup wizard web application under "/setup" and registers its server-side service
 * methods. initServiceMethods builds one shared SetupStepValidator and registers the core service
 * methods plus every method that each repository step supplies. handleGet routes each request to
 * the error-report module, a library resource, a bundled static file, or the index template. As a
 * plugin manager listener, it runs the validator's hash-code check once plugin initialization
 * finishes, so initServiceMethods must already have run by then.
 */
package com.inet.setupwizard;

import com.inet.plugin.PluginEvent;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.execution.ExecutionManager;
import com.inet.setupwizard.execution.StartExecutionService;
import com.inet.setupwizard.execution.ServerRestartCheckServiceMethod;
import com.inet.setupwizard.execution.WaitForNextStepExecution;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;
import com.inet.setupwizard.execution.serverrestart.RestartServerMethod;
import com.inet.setupwizard.execution.serverrestart.ServerRestarter;
import com.inet.setupwizard.servicemethods.InitSetupWizardMethod;
import com.inet.setupwizard.servicemethods.SetupInfoServiceMethod;
import com.inet.setupwizard.servicemethods.StepsServiceMethod;
import com.inet.setupwizard.servicemethods.ValidateAllMethod;
import com.inet.setupwizard.servicemethods.ValidateStepsMethod;
import com.inet.setupwizard.servicemethods.WebConfigUuidSource;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Creates and defines the service methods to run the setup. This servlet
 * creates the index page.
 */
public class SetupWizardServlet extends AngularApplicationServlet implements ServerPluginManagerListener
{

    /**
     * Stays null until initServiceMethods runs. It is then shared by the two validation service
     * methods and by initFinished.
     */
    private SetupStepValidator validator;

    /**
     * Create the Setup Wizard servlet
     */
    public SetupWizardServlet()
    {
        super( "/setup" );
    }

    /**
     * Create the support service methods
     *
     * @param executor the setup executions
     * @param stepsRepository the setup steps
     * @param setupLogFile the log file of the setup messages
     * @param serverRestarter for restart support
     * @param webConfigUuidSource the UUID source for the init method
     * @param executionChainCtrl the control of the execution chain
     */
    public void initServiceMethods( ExecutionManager executor, StepsRepository stepsRepository, SetupLogFile setupLogFile,
            ServerRestarter serverRestarter, WebConfigUuidSource webConfigUuidSource,
            ExecutionChainCtrl executionChainCtrl )
    {
        // Only these four arguments are checked. executionChainCtrl and webConfigUuidSource are
        // passed on to the service methods as given.
        if( executor == null )
            throw new IllegalArgumentException( "executor must not be null" );
        if( stepsRepository == null )
            throw new IllegalArgumentException( "repository must not be null" );
        if( setupLogFile == null )
            throw new IllegalArgumentException( "setupLogger must not be null" );
        if( serverRestarter == null )
            throw new IllegalArgumentException( "serverRestarter must not be null" );

        addServiceMethod( new RestartServerMethod( serverRestarter, executionChainCtrl ) );
        // The validator is created here, before ValidateStepsMethod and ValidateAllMethod, so both
        // receive this same instance.
        validator = new SetupStepValidator( stepsRepository, executor, executionChainCtrl );
        addServiceMethod( new SetupInfoServiceMethod() );
        addServiceMethod( new StartExecutionService( executor, executionChainCtrl ) );
        addServiceMethod( new WaitForNextStepExecution( executor, setupLogFile ) );
        addServiceMethod( new ServerRestartCheckServiceMethod( serverRestarter ) );
        addServiceMethod( new ValidateStepsMethod( validator, executionChainCtrl ) );
        addServiceMethod( new ValidateAllMethod( validator, executionChainCtrl ) );
        addServiceMethod( new StepsServiceMethod( stepsRepository ) );
        addServiceMethod( new InitSetupWizardMethod( executor, stepsRepository, webConfigUuidSource, executionChainCtrl ) );

        // Each step contributes its own service methods, registered after the core ones. This lets
        // step-specific endpoints come from the steps themselves instead of from this servlet.
        for( SetupStep<?> step : stepsRepository.allSteps() )
        {
            List<ServiceMethod<?, ?>> methods = step.getServiceMethods();
            for( ServiceMethod<?, ?> method : methods )
            {
                addServiceMethod( method );
            }
        }
    }

    @Override
    public void handleGet( HttpServletRequest req, HttpServletResponse resp, String path, HashMap<String, String> params )
            throws IOException
    {
        // Requests under "/reporterror/" are handed to whichever module is registered for that
        // path. The prefix is stripped first.
        if( path != null && path.startsWith( "/reporterror/" ) )
        {
            AngularApplicationServlet remoteModule = AngularContentService.findHandlerForModulePath( "/reporterror" );
            // Strips the prefix and its trailing slash. For example, "/reporterror/app.js" minus
            // 12 + 1 = 13 characters leaves "app.js".
            path = path.substring( "/reporterror".length() + 1 );
            if( remoteModule == null )
            {
                // With no module registered for "/reporterror", the request goes to the generic
                // error handling, still using the stripped path.
                AngularContentService.handleError( req, resp, path, "/reporterror", null, null );
            }
            else
            {
                remoteModule.handle( req, resp, path, params );
            }
            return;
        }
        else if( path != null && path.startsWith( "/lib/" ) )
        {
            // Drops the five characters of "/lib/", so "/lib/x.js" is served as library resource
            // "x.js".
            AngularContentService.serveLibResource( req, resp, path.substring( 5 ) );
            return;
        }
        // A null, empty or "/" path skips the resource lookup and goes straight to the index page.
        if( path != null && !path.isEmpty() && !path.equals( "/" ) )
        {
            // The path already starts with "/", so it is appended directly to the bundled resource
            // folder. A path with no matching file still gets the application page instead of a
            // not-found response.
            URL resource = this.getClass().getResource( "/com/inet/setupwizard/resources" + path );
            if( resource == null )
            {
                serveIndex( req, resp );
            }
            else
            {
                AngularContentService.serveStaticContent( req, resp, resource, getPath(), true );
            }
        }
        else
        {
            serveIndex( req, resp );
        }
    }

    private void serveIndex( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        // The resource name is relative, so it resolves against this class's package, the same
        // resources folder used for static files. The page loads setupWizardCore.js and uses the
        // localized module name.
        ModuleMetaData m = new ModuleMetaData( getPath(), this.getClass().getResource( "resources/index.html" ) );
        m.addJsPath( "setupWizardCore.js" );
        m.setName( SetupWizardPlugin.MSG.getMsg( "remoteModuleName" ) );
        AngularContentService.serveTemplate( req, resp, null, m );
    }

    @Override
    public void pluginInitialized( PluginEvent event )
    {
        // nothing to do
    }

    @Override
    public void initFinished( PluginEvent event )
    {
        // Dereferences the validator, so it depends on initServiceMethods having been called
        // before plugin initialization completes.
        validator.validateHashCodes();
    }
}
