/*
 * Answers a blocking progress poll from the setup client. The client's last known step, percentage
 * and message go to SetupStepsExecutor.getExecutionProgress, which waits up to 30 seconds for any
 * of them to change, and the resulting data is returned. When the executor reports step -3 after a
 * failed run, the response is replaced with failure details: the trace, the exception message, the
 * failing step's info message, both log file paths and the application's default support address.
 */
package com.inet.setupwizard.execution;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.SetupFileLogger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This method request the {@link ExecutionProgressData}.
 *
 * It will block until the current step changed from the server side.
 *
 */
public class WaitForNextStepExecutionMethod extends ServiceMethod<WaitForNextRequest, ExecutionProgressData> {

    private SetupStepsExecutor setupStepsExecutor;
    private SetupFileLogger setupFileLogger;

    /**
     * Turns the configured log file value into an absolute File. Converting a non-empty value
     * creates any missing parent directories on disk as a side effect.
     */
    private static ConfigValue<File> logFileConfig = new ConfigValue<File>( ConfigKey.LOG_FILE ) {
        @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No file being read, logfile must be specified by user")
        protected File toAbsoluteFile( @Nonnull String value ) throws IllegalArgumentException {
            // An empty value yields null, so logFileConfig.get() can be null, and the failure
            // branch of invoke checks for that before taking the path.
            if( value.length() > 0 ) {
                File result = new File( value ).getAbsoluteFile();
                result.getParentFile().mkdirs();
                return result;
            }
            return null;
        }


        @Override
        @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No file being read, logfile must be specified by user")
        protected Object convert( @Nonnull String value ) throws IllegalArgumentException {
            return toAbsoluteFile( value );
        }
    };


    /**
     * Create new {@link WaitForNextStepExecutionMethod}
     *
     * @param setupStepsExecutor the executor
     * @param setupFileLogger    the setup file logger
     */
    public WaitForNextStepExecutionMethod( SetupStepsExecutor setupStepsExecutor, SetupFileLogger setupFileLogger ) {
        this.setupStepsExecutor = setupStepsExecutor;
        this.setupFileLogger = setupFileLogger;
    }


    /*
     * (non-Javadoc)
     * @see com.inet.remote.gui.angular.ServiceMethod#invoke(jakarta.servlet.http.HttpServletRequest,
     * jakarta.servlet.http.HttpServletResponse, java.lang.Object)
     */
    @Override
    public ExecutionProgressData invoke( HttpServletRequest request,
                                         HttpServletResponse response,
                                         WaitForNextRequest param ) throws IOException {
        ExecutionProgressData data;

        // Holds the executor's lock and waits while nothing differs from the client's values, or
        // while no step has started yet (-1). A step argument below -1 throws
        // IllegalArgumentException.
        data = setupStepsExecutor.getExecutionProgress( param.getCurrentStep(), param.getCurrentStepProgressAsPercentage(), param.getCurrentStepProgressMessage() );

        int currentStep = data.getCurrentStep();
        // handleFailure sets -3 and nothing resets it until the next startExecution, so every poll
        // after a failure takes this branch.
        if( currentStep == -3 ) {
            String exceptionTrace = setupStepsExecutor.getFailureTrace();
            String exceptionMessage = setupStepsExecutor.getFailureExceptionMessage();
            String failureMessage = setupStepsExecutor.getFailureMessage();
            File logFile = setupFileLogger.getLogFile();
            String filePath = logFile == null ? null : logFile.getAbsolutePath();
            String filePathConfig = logFileConfig.get() == null ? null : logFileConfig.get().getAbsolutePath();
            // Assumes exactly one ApplicationDescription is registered with the plugin manager.
            String defaultSupportAddress = ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getDefaultSupportAddress();

            data = new ExecutionProgressData( exceptionTrace, exceptionMessage, failureMessage, filePath, filePathConfig, defaultSupportAddress );
        }

        return data;
    }


    /*
     * (non-Javadoc)
     * @see com.inet.remote.gui.angular.ServiceMethod#getMethodName()
     */
    @Override
    public String getMethodName() {
        return "waitForNextStepExecution";
    }


    /*
     * (non-Javadoc)
     * @see com.inet.remote.gui.angular.ServiceMethod#getMethodType()
     */
    @Override
    public short getMethodType() {
        return 1;
    }
}
