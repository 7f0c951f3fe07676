/*
 * Setup step that checks the app data folder. It tests whether the configured app data path is
 * usable for writing. On a first setup with file persistence and no configured path, it also tests
 * whether the persistence folder shares a filesystem root with the working directory.
 * updateConfiguration records both results in a new AppDataStepConfig, and findProblemsWithConfig
 * turns that config plus the user's answers into errors and warnings and sets whether a restart
 * may be offered. execute does nothing; the change happens through two service methods. One stores
 * an optional new path and asks the ServerRestarter to restart, and the other lets the client ask
 * whether the restart has finished.
 */
package com.inet.setupwizard.basicsteps.persistence.appdatawritable;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.lib.util.StringFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.SetupStepProblems;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.BasicStepPriorities;
import com.inet.setupwizard.execution.serverrestart.ServerRestarter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Checks whether the app data folder is writable and located on the same drive as the working directory
 */
public class CheckAppDataWritableStep extends SetupStep<AppDataStepConfig>
{
  /**
   * The key of the step.
   */
  public static final StepKey KEY = new StepKey( "checkAppDataWritable" );

  /**
   * Latches to true once a problem has been seen and is never reset, so later calls keep reporting
   * pending work even if the folder has become writable meanwhile.
   */
  private boolean hasPendingTasks = false;

  private ServerRestarter serverRestarter;

  /**
   * @param serverRestarter the restarter used to restart the server
   */
  public CheckAppDataWritableStep(ServerRestarter serverRestarter)
  {
    this.serverRestarter = serverRestarter;
  }

  @Override
  public StepKey stepKey()
  {
    return KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return SetupWizardPlugin.MSG.getMsg( "appdata.writable.displayname" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Once latched, the short-circuit skips the file system and configuration checks on later
    // calls.
    if( !hasPendingTasks && ( !isAppDataWritable() || !isAppDataOnSameDrive() ) )
      hasPendingTasks = true;
    return hasPendingTasks;
  }

  @Override
  public ExecutionRestriction getExecutionRestriction()
  {
    return ExecutionRestriction.ONLY_ONCE;
  }

  /**
   * Tests if appdata is on the same drive as the working directory (only file persistence)
   * 
   * @return <code>true</code> if appdata is on the same drive as the working directory
   */
  private boolean isAppDataOnSameDrive()
  {
    // A recorded migrated version means this is not a first setup, so the drive comparison is
    // skipped.
    if( getLastMigratedVersionOfThisPlugin() != null )
      return true;
    // only relevant for file persistence
    if( !Persistence.isFilePersistence() )
      return true;
    String prop = ConfigKey.APP_DATA_PATH.getKey();
    String appdata = ConfigurationManager.getInstance().getCurrent().get( prop );
    // An explicitly configured app data path also counts as acceptable here; only the default
    // persistence location is compared.
    if( appdata != null )
      return true;

    Path persistenceFolder = ( (FilePersistence)Persistence.getInstance() ).getPersistenceFolder().toAbsolutePath();
    // Resolving the empty path to an absolute one yields the current working directory.
    Path wasFolder = Paths.get( "" ).toAbsolutePath();
    Path persistenceRoot = persistenceFolder.getRoot();
    Path wasRoot = wasFolder.getRoot();
    // On Windows this compares drive roots, such as C:\ against D:\. On Unix-like systems both
    // roots are "/", so the result is true there.
    return persistenceRoot.equals( wasRoot );
  }

  /**
   * Test if app data is currently writable
   * 
   * @return <CODE>true</CODE> if app data is writable, otherwise <CODE>false</CODE>
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input possible here")
  protected boolean isAppDataWritable()
  {
    String prop = ConfigKey.APP_DATA_PATH.getKey();
    String existingPath = ConfigurationManager.getInstance().getCurrent().get( prop );
    // With no configured path, existingPath is null and the overload returns true.
    return isAppDataWritable( existingPath );
  }

  /**
   * Retrieves the current app data path
   * 
   * @return the current app data path
   */
  private String getCurrentAppDataPath()
  {
    Path persistenceFolder = ( (FilePersistence)Persistence.getInstance() ).getPersistenceFolder().toAbsolutePath();
    return persistenceFolder.toString();
  }

  /**
   * Test if app data is writable
   * 
   * @param existingPath a path to be checked for write access
   * @return <CODE>true</CODE> if app data is writable, otherwise <CODE>false</CODE>
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input possible here")
  protected boolean isAppDataWritable( String existingPath )
  {
    // A null path counts as writable, because then nothing is configured to check.
    boolean appDataViaConfigOk = true;
    if( existingPath != null )
    {
      try
      {
        Path path = Paths.get( existingPath );
        // The path must exist, be a directory and be writable. A missing path fails here.
        appDataViaConfigOk = Files.isWritable( path ) && Files.isDirectory( path );
        if( appDataViaConfigOk )
        {
          Path directory = path.resolve( ServerPluginManager.getInstance().getCorePluginId() );
          // The subfolder named after the core plugin ID is accepted if it is absent or writable.
          // Only an existing, read-only subfolder fails.
          if( Files.notExists( directory ) || Files.isWritable( directory ) )
            appDataViaConfigOk = true;
          else
            appDataViaConfigOk = false;
        }
      }
      catch( InvalidPathException e )
      {
        // InvalidPathException comes from path syntax the platform rejects. The path is treated as
        // not writable and the value is logged.
        appDataViaConfigOk = false;
        SetupLogger.LOGGER.warn( String.format( "[CheckAppDataWritable] The set AppData Path is invalid: %s",
                                                existingPath ) );
      }
    }
    return appDataViaConfigOk;
  }

  @Override
  public boolean doesRequireToRestartServerAfterExecution( AppDataStepConfig config )
  {
    // The step never asks the framework for a restart itself; restarts go through the
    // adw_triggerRestart service method.
    return false; // implemented without auto execution
  }

  @Override
  public void execute( AppDataStepConfig config, Map<String, String> metaData ) throws StepExecutionException
  {
    // all errors and restart requests implemented without auto execution
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return BasicStepPriorities.PERSISTENCE_WRITABLE;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( AppDataStepConfig config )
  {
    return () -> SetupWizardPlugin.MSG.getMsg( "appdata.writable.executionMessage" );
  }

  @Override
  public AppDataStepConfig updateConfiguration( StepConfigurationStorage storedConfigs, StepsRepository stepsRep,
                                                AppDataStepConfig stepConfig, StepKey stepKey )
  {
    // A config is built only when none is stored. An existing one is returned unchanged, so the
    // user's answers and the detected flags are kept.
    if( stepConfig == null )
    {
      AppDataStepConfig newConfig = new AppDataStepConfig( !isAppDataWritable(), !isAppDataOnSameDrive() );
      newConfig.setCurrentAppDataPath( getCurrentAppDataPath() );
      return newConfig;
    }
    return stepConfig;
  }

  @Override
  public SetupStepProblems findProblemsWithConfig( AppDataStepConfig stepConfig )
  {
    SetupStepProblems problems = new SetupStepProblems();
    ApplicationDescription appDescription = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );
    String appName = appDescription.getApplicationName();

    // Example: notSameDrive is true, acceptNotSameDrive is false, and the new path is an existing
    // writable directory. Then canRestartNow becomes true, the restart error is added, and
    // checkNewAppDataPath may add warnings. An unwritable new path, or none at all, yields an
    // error with canRestartNow set to false.
    if( stepConfig.isNotSameDrive() )
    {
      if( !stepConfig.isAcceptNotSameDrive() )
      {
        String appDataPath = stepConfig.getNewAppDataPath();
        if( !StringFunctions.isEmpty( appDataPath ) && isAppDataWritable( appDataPath ) )
        {
          stepConfig.setCanRestartNow( true );
          problems.addError( SetupWizardPlugin.MSG.getMsg( "appdata.writable.restartToApplyNewPath" ) );
          checkNewAppDataPath( stepConfig, problems );
        }
        else if( !StringFunctions.isEmpty( appDataPath ) )
        {
          stepConfig.setCanRestartNow( false );
          problems.addError( SetupWizardPlugin.MSG.getMsg( "appdata.writable.newPathNotWritable", appDataPath ) );
        }
        else
        {
          stepConfig.setCanRestartNow( false );
          problems.addError( SetupWizardPlugin.MSG.getMsg( "appdata.writable.notSameDriveMsg", new File( "." ).getAbsolutePath(),
                                         getCurrentAppDataPath() ) );
        }
      }
      else
        stepConfig.setCanRestartNow( false );
    }

    // The writability branch runs only if the drive issue is absent or accepted. It re-tests the
    // live configured path: if the path has become writable since detection, a restart is offered;
    // otherwise the configured path is named in the error.
    if( stepConfig.isAppDataNotWritable() && ( !stepConfig.isNotSameDrive() || stepConfig.isAcceptNotSameDrive() ) )
    {
      if( isAppDataWritable() )
      {
        problems.addError( SetupWizardPlugin.MSG.getMsg( "appdata.writable.restartMsg", appName ) );
        stepConfig.setCanRestartNow( true );
      }
      else
      {
        stepConfig.setCanRestartNow( false );
        String prop = ConfigKey.APP_DATA_PATH.getKey();
        String appdata = ConfigurationManager.getInstance().getCurrent().get( prop );
        problems.addError( SetupWizardPlugin.MSG.getMsg( "appdata.writable.errorMsg", appdata, appName ) );
      }
    }
    return problems;
  }

  @SuppressFBWarnings(
      value = "PATH_TRAVERSAL_IN",
      justification = "No file is read or accessed itself")
  private void checkNewAppDataPath( AppDataStepConfig stepConfig, SetupStepProblems problems )
  {
    Path newAppDataPath = Paths.get( stepConfig.getNewAppDataPath() );
    // Try-with-resources closes the directory stream. An IOException from listing or from the file
    // store query becomes a warning carrying its message, not an error.
    try( DirectoryStream<Path> stream = Files.newDirectoryStream( newAppDataPath ) )
    {
      Iterator<Path> iterator = stream.iterator();
      // A single entry is enough to warn that the chosen directory is not empty.
      if( iterator.hasNext() )
      {
        problems.addWarning( SetupWizardPlugin.MSG.getMsg( "appdata.writable.dirnotempty" ) );
      }
      FileStore fileStore = Files.getFileStore( newAppDataPath );
      // The limit is 5 GiB, that is 5,368,709,120 bytes. The reported figure uses integer
      // division, so 3.7 GiB of usable space is shown as 3.
      long minFreeSpaceLimit = 1024L * 1024 * 1024 * 5;
      if( fileStore.getUsableSpace() < minFreeSpaceLimit )
        problems.addWarning( SetupWizardPlugin.MSG.getMsg( "appdata.writable.lowSpaceRemaining", fileStore.getUsableSpace() / 1024 / 1024
                                                                               / 1024 ) );
    }
    catch( IOException e )
    {
      SetupLogger.LOGGER.error( e );
      problems.addWarning( e.getMessage() );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ServiceMethod<?, ?>> getServiceMethods()
  {
    // Both service methods are appended to the list returned by the superclass.
    List<ServiceMethod<?, ?>> result = super.getServiceMethods();

    result.add( new ServiceMethod<String, TriggerRestartResponse>()
    {
      public TriggerRestartResponse triggerRestart( HttpServletRequest req, HttpServletResponse resp,
                                                    String appDataPath )
        throws IOException
      {
        // An empty path triggers a restart without changing the configured app data path. This
        // matches the case where the existing path has become writable.
        if( !StringFunctions.isEmpty( appDataPath ) )
        {
          SetupLogger.LOGGER.info( "Apply AppData path " + appDataPath );
          ConfigurationManager.getInstance().getCurrent().put( ConfigKey.APP_DATA_PATH, appDataPath );
        }
        // The restart flag is set before canRestart is checked, so the restart stays marked as
        // required even when the response reports false.
        serverRestarter.setRestartRequired( true );
        if( !serverRestarter.canRestart() )
          return new TriggerRestartResponse( false );
        serverRestarter.restartServers();
        return new TriggerRestartResponse( true );
      }

      @Override
      public String getMethodName()
      {
        return "adw_triggerRestart";
      }

      public short getMethodType()
      {
        return 1;
      }

      @SuppressWarnings({
        "unused", "unchecked", "rawtypes"
      })
      @Override
      public TriggerRestartResponse invoke( HttpServletRequest req, HttpServletResponse resp, String para ) throws IOException
      {
        // The RPC entry point delegates to triggerRestart with the request parameter as the new
        // path.
        return triggerRestart( req, resp, para );
      }
    } );
    result.add( new ServiceMethod<Void, CheckRestartedResponse>()
    {
      public CheckRestartedResponse checkRestarted( HttpServletRequest req, HttpServletResponse resp, Void unused )
        throws IOException
      {
        // The client polls this method; the response reports whether the restarter no longer needs
        // a restart.
        return new CheckRestartedResponse( serverRestarter.isNoRestartNeeded() );
      }

      @Override
      public String getMethodName()
      {
        return "adw_waitForRestart";
      }

      public short getMethodType()
      {
        return 1;
      }

      @SuppressWarnings({
        "unused", "unchecked", "rawtypes"
      })
      @Override
      public CheckRestartedResponse invoke( HttpServletRequest req, HttpServletResponse resp, Void unused ) throws IOException
      {
        // The parameter is always Void and is ignored by checkRestarted.
        return checkRestarted( req, resp, unused );
      }
    } );
    return result;
  }
}
