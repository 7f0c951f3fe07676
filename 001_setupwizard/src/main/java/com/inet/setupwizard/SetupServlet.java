/*
 * Serves the setup wizard's Angular application under /setup and registers the service methods its
 * client calls. Call initialize before requests arrive: it checks its dependencies, builds one
 * SetupStepProcessor shared by the two validation service methods, and registers a fixed set of
 * service methods followed by every service method that each repository step supplies. handleGet
 * routes GET requests by the path tail. /reporterror/ goes to another module's handler, /lib/ goes
 * to shared library files, and an empty or root tail gets the index page. Any other tail is served
 * from the wizard's classpath resources, and the index page is the fallback when nothing is found.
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
import com.inet.setupwizard.execution.ServerRestartStatusServiceMethod;
import com.inet.setupwizard.execution.SetupStepsExecutor;
import com.inet.setupwizard.execution.StartExecutionServiceMethod;
import com.inet.setupwizard.execution.WaitForNextStepExecutionMethod;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;
import com.inet.setupwizard.execution.serverrestart.ServerRestartService;
import com.inet.setupwizard.execution.serverrestart.ServerRestarter;
import com.inet.setupwizard.servicemethods.ApplicationLogoServiceMethod;
import com.inet.setupwizard.servicemethods.InitSetupWizardServiceMethod;
import com.inet.setupwizard.servicemethods.SetupUuidProvider;
import com.inet.setupwizard.servicemethods.StepTemplateServiceMethod;
import com.inet.setupwizard.servicemethods.ValidateAllStepsServiceMethod;
import com.inet.setupwizard.servicemethods.ValidateStepsServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

/**
 * The servlet of the setup wizard web application.
 */
public class SetupServlet extends AngularApplicationServlet implements ServerPluginManagerListener
{

  /**
   * Stays null until initialize runs, and is then shared by ValidateStepsServiceMethod and
   * ValidateAllStepsServiceMethod.
   */
  private SetupStepProcessor stepProcessor;

  public SetupServlet()
  {
    // Mounts the application at /setup, the same path that NoRemoteGuiServlet reports as its path
    // spec.
    super( "/setup" );
  }

  /**
   * @param executor the setup steps executor
   * @param repository the repository of all setup steps
   * @param setupLogger the setup logger
   * @param serverRestarter the server restarter
   * @param setupUuid the provider of the setup uuid
   * @param chainCtrl the chainCtrl
   */
  public void initialize( SetupStepsExecutor executor,
                          StepsRepository repository,
                          SetupFileLogger setupLogger,
                          ServerRestarter serverRestarter,
                          SetupUuidProvider setupUuid,
                          ExecutionChainCtrl chainCtrl )
  {
    // Only these four arguments are checked. setupUuid and chainCtrl are passed on as given.
    if( executor == null )
    {
      throw new IllegalArgumentException( "executor must not be null" );
    }
    if( repository == null )
    {
      throw new IllegalArgumentException( "repository must not be null" );
    }
    if( setupLogger == null )
    {
      throw new IllegalArgumentException( "setupLogger must not be null" );
    }
    if( serverRestarter == null )
    {
      throw new IllegalArgumentException( "serverRestarter must not be null" );
    }

    addServiceMethod( new ServerRestartService( serverRestarter, chainCtrl ) );

    stepProcessor = new SetupStepProcessor( repository, executor, chainCtrl );
    addServiceMethod( new ApplicationLogoServiceMethod() );
    addServiceMethod( new StartExecutionServiceMethod( executor, chainCtrl ) );
    addServiceMethod( new WaitForNextStepExecutionMethod( executor, setupLogger ) );
    addServiceMethod( new ServerRestartStatusServiceMethod( serverRestarter ) );
    addServiceMethod( new ValidateStepsServiceMethod( stepProcessor, chainCtrl ) );
    addServiceMethod( new ValidateAllStepsServiceMethod( stepProcessor, chainCtrl ) );
    addServiceMethod( new StepTemplateServiceMethod( repository ) );
    addServiceMethod( new InitSetupWizardServiceMethod( executor, repository, setupUuid, chainCtrl ) );

    // Step-specific service methods are registered after the built-in ones, walking the steps in
    // the order allSteps returns them.
    for( SetupStep<?> step : repository.allSteps() )
    {
      for( ServiceMethod<?, ?> m : step.getServiceMethods() )
      {
        addServiceMethod( m );
      }
    }
  }

  @Override
  public void handleGet( HttpServletRequest req, HttpServletResponse resp, String tail, HashMap<String, String> param )
    throws IOException
  {
    // Example: the tail "/reporterror/main.js" is cut to "main.js" and handed to the handler
    // registered for /reporterror. If no such handler exists, handleError receives the same
    // shortened tail.
    if( tail != null && tail.startsWith( "/reporterror/" ) )
    {
      AngularApplicationServlet servletHandler = AngularContentService.findHandlerForModulePath( "/reporterror" );
      tail = tail.substring( "/reporterror/".length() );
      if( servletHandler == null )
      {
        AngularContentService.handleError( req, resp, tail, "/reporterror", null, null );
      }
      else
      {
        servletHandler.handle( req, resp, tail, param );
      }
    }
    else if( tail != null && tail.startsWith( "/lib/" ) )
    {
      // substring(5) drops the five characters of "/lib/", so "/lib/x.js" is requested as "x.js".
      AngularContentService.serveLibResource( req, resp, tail.substring( 5 ) );
    }
    else if( tail == null || tail.isEmpty() || tail.equals( "/" ) )
    {
      serveIndexPage( req, resp );
    }
    else
    {
      // The lookup is absolute. A tail of "/app.js" is looked up as
      // "/com/inet/setupwizard/resources/app.js", the same directory in which serveIndexPage finds
      // index.html.
      URL url = getClass().getResource( "/com/inet/setupwizard/resources" + tail );
      if( url == null )
      {
        // file not found: so lets initialize the same way like serving the BASE URL
        serveIndexPage( req, resp );
      }
      else
      {
        AngularContentService.serveStaticContent( req, resp, url, this.getPath(), true );
      }
    }
  }

  /**
   * Serves the index page of the setup wizard.
   *
   * @param req the request
   * @param resp the response
   * @throws IOException if writing the response fails
   */
  private void serveIndexPage( HttpServletRequest req, HttpServletResponse resp ) throws IOException
  {
    // "resources/index.html" is resolved relative to this class's package and becomes the module
    // template, bound to this servlet's path.
    ModuleMetaData moduleMetaData = new ModuleMetaData( this.getPath(), getClass().getResource( "resources/index.html" ) );
    // The core script is added to the module so that the served template loads it.
    moduleMetaData.addJsPath( "setupWizardCore.js" );

    // The module name comes from the localized message "remoteModuleName".
    moduleMetaData.setName( SetupWizardPlugin.MSG.getMsg( "remoteModuleName" ) );
    // this way the user can't see old cached information about the install state
    resp.addHeader( "Clear-Site-Data", "\"cache\"" );
    AngularContentService.serveTemplate( req, resp, null, moduleMetaData );
  }

  @Override
  public void pluginInitialized( PluginEvent event )
  {
    // nothing to do
  }

}
