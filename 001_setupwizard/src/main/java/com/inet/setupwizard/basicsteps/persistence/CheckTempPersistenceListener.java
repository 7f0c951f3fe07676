/*
 * Listener that runs when the setup execution phase ends. If the active persistence is file-based
 * and its folder lies under the JVM temporary directory, it registers an error with the step
 * execution warnings. The message is built lazily from bundle texts that are HTML-encoded, with a
 * link to the maintenance data page. getPersistence is a package-private, overridable lookup used
 * by both methods.
 */
package com.inet.setupwizard.basicsteps.persistence;

import com.inet.lib.util.StringFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Checks the data folder after the setup steps have been executed. If the data is located in the temporary
 * directory, a warning will be displayed
 *
 */
public class CheckTempPersistenceListener implements SetupStepsExecutionListener
{

  @Override
  public void executionPhaseFinished( boolean serverWillRestart, List<StepKey> executedSteps ) throws Exception
  {
    // The check runs whatever steps were executed and whether or not a restart follows.
    if( isPersistenceInTempDir() )
    {
      StepExecutionWarnings.get().error( () -> {
        // The anchor's placeholder text is first swapped for the encoded maintenance label. The
        // finished anchor then replaces "[[Maintenance]]" inside the encoded second message, so
        // only the link markup stays unescaped.
        return "<p>"
               + StringFunctions.encodeHTML( SetupWizardPlugin.MSG.getMsg(
                                         "temppersistence.postexecution.message1",
                                         ( (FilePersistence)getPersistence() ).getPersistenceFolder().toString() ) )
               + "</p><b>"
               + StringFunctions.encodeHTML( SetupWizardPlugin.MSG.getMsg( "temppersistence.postexecution.message2" ) )
                 .replace( "[[Maintenance]]",
                           "<a target=\"_blank\" href=\"../maintenance/programdata/\">Wartung</a>"
                             .replace( "Wartung",
                                       StringFunctions.encodeHTML( SetupWizardPlugin.MSG.getMsg( "temppersistence.postexecution.maintenance" ) ) ) )
               + "</b>";
      } );
    }
  }

  private boolean isPersistenceInTempDir()
  {
    if( !( getPersistence() instanceof FilePersistence ) )
      return false;
    Path persistencePath = ( (FilePersistence)getPersistence() ).getPersistenceFolder();
    String tempDirPath = System.getProperty( "java.io.tmpdir" );
    // An unset or empty property means there is nothing to compare against, so no warning is
    // raised.
    if( tempDirPath == null || tempDirPath.isEmpty() )
    {
      // java.io.tmpdir not defined, cancel check
      return false;
    }

    try
    {
      // Path.startsWith compares whole name elements. For example, /tmp/app/data matches a tmpdir
      // of /tmp, but /tmpdata does not.
      return persistencePath.startsWith( Paths.get( tempDirPath ) );
    }
    catch( InvalidPathException e )
    {
      // tmpdir is invalid, cancel check
      return false;
    }
  }

  Persistence getPersistence()
  {
    return Persistence.getInstance();
  }

}
