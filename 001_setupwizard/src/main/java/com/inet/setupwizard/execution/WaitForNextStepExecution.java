package com.inet.setupwizard.execution;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.SetupLogFile;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service method for execution phase of setup.
 *
 */
public class WaitForNextStepExecution extends ServiceMethod<WaitForNextRequest, ExecutionProgressData> {

  private ExecutionManager progressProvider;
  private SetupLogFile setupLogfileLogger;

  /**
   * Reads the configured global log file; an empty value yields null, which the failure branch
   * turns into a null path.
   */
  private static ConfigValue<File> logFile = new ConfigValue<File>(ConfigKey.LOG_FILE)
  {
    protected File parseFile( @Nonnull String value ) throws IllegalArgumentException
    {
      if( value.length() > 0 )
      {
        File file = new File( value ).getAbsoluteFile();
        // Reading the value creates the log's parent directories as a side effect. The absolute
        // form ensures a bare file name still has a parent.
        file.getParentFile().mkdirs();
        return file;
      }
      return null;
    }

    @Override
    protected File convert( @Nonnull String value ) throws IllegalArgumentException
    {
      return parseFile( value );
    }
  };


  /**
   * Creates a new service method
   * @param executionProgressProvider the provider for the progress data
   * @param setupLogfileLogger handle for the logfile that was created during setup
   */
  public WaitForNextStepExecution(ExecutionManager executionProgressProvider, SetupLogFile setupLogfileLogger) {
    this.progressProvider = executionProgressProvider;
    this.setupLogfileLogger = setupLogfileLogger;
  }

  /**
   * Returns the progress of the execution, with failure details if the execution failed.
   * @param req http request
   * @param res http response
   * @param data request
   * @return progress data
   * @throws IOException
   */
  public ExecutionProgressData waitForNextStep(HttpServletRequest req, HttpServletResponse res, WaitForNextRequest data) throws IOException {
    ExecutionProgressData executionProgressData = progressProvider.getProgressData(data.getCurrentStep(), data.getCurrentStepProgressAsPercentage(), data.getCurrentStepProgressMessage());
    // -3 marks a failed execution
    if(executionProgressData.getCurrentStep() == -3) {
      String trace = progressProvider.getFailureTrace();
      String message = progressProvider.getFailureExceptionMessage();
      String progressMessage = progressProvider.getProgressMessage();
      File logF = setupLogfileLogger.getLogFile();
      String logPath = logF == null ? null : logF.getAbsolutePath();
      String globalLogPath = logFile.get() == null ? null : logFile.get().getAbsolutePath();
      String support = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getDefaultSupportAddress();
      // On failure the step progress is replaced by a result carrying the failure details and log
      // locations; callers never see both.
      return new ExecutionProgressData(trace, message, progressMessage, logPath, globalLogPath, support);
    }
    return executionProgressData;
  }

  @Override
  public String getMethodName() {
    return "waitForNextStepExecution";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * @inheritDoc
   */
  @Override
  public Object invoke(HttpServletRequest req, HttpServletResponse res, Object data) throws IOException {
    // Any payload that is not a WaitForNextRequest fails here with a ClassCastException.
    return waitForNextStep(req, res, (WaitForNextRequest)data);
  }
}
