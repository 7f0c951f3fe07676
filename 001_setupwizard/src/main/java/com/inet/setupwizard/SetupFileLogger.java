/*
 * Mirrors the server log into a setup log file while setup runs. In production, outside
 * help-center and recovery modes, the constructor opens a fresh file in the working directory and
 * hooks an appender into LogManager, so every log event lands in the file, one line per text line.
 * Registered as a SetupStepsExecutionListener, it adds status lines when a phase finishes, setup
 * completes or execution fails. close() unhooks the appender and closes the stream; reset() also
 * deletes the file. When no file was opened, the listener methods write nothing.
 */
package com.inet.setupwizard;

import com.inet.config.ConfigurationManager;
import com.inet.logging.LogLevel;
import com.inet.logging.LogManager;
import com.inet.logging.LoggingAppender;
import com.inet.logging.LoggingEvent;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupStepsExecutionListener;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.ProductionEnvironmentCheck;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * File logger to help to debug setup processes. Also helps to collect all data.
 */
public class SetupFileLogger implements SetupStepsExecutionListener
{

    /**
     * Null when the constructor returned early; set, even if opening the stream then failed.
     */
    private File logFile;

    /**
     * Non-null only after the stream was opened, so close() unhooks exactly what was added.
     */
    private LoggingAppender appender;

    /**
     * Shared by the appender and the listener callbacks; every writer checks it for null, which
     * marks that file logging is off.
     */
    private PrintStream logStream;

    /**
     * Initializes the files for the logger.
     */
    SetupFileLogger()
    {

        if( !ProductionEnvironmentCheck.inProduction() )
        {
            return;
        }
        if( ConfigurationManager.isHelpCenterMode() )
        {
            return;
        }
        if( ConfigurationManager.isRecoveryMode() )
        {
            return;
        }

        // A relative name resolves against the working directory, so the file lands wherever the
        // server was started.
        logFile = createLogFile();
        try
        {
            logStream = new PrintStream( logFile );
            appender = new LoggingAppender()
            {
                /**
                 * Append a log event.
                 * 
                 * @param event Logging event to append
                 */
                @Override
                public void append( LoggingEvent event )
                {
                    Object message = event.getMessage();
                    if( message instanceof Throwable )
                    {
                        // Throwables are split so the first stack-trace line keeps the event's
                        // level and the rest is logged as TRACE.
                        logThrowable( logStream, (Throwable)message, event );
                    }
                    else
                    {
                        writeLogLine( logStream, event.getModule(), event.getLevel(), String.valueOf( message ),
                                      event.getLogID() );
                    }
                }
            };
            LogManager.addLoggingAppender( appender );
            // Writes a header line first, so the file explains its scope before any forwarded
            // events.
            writeLogLine( logStream, "SetupLogger", LogLevel.STATUS,
                          "This file contains normal log up to the point when the setup is completed.", "0000" );
        }
        catch( FileNotFoundException e )
        {
            SetupWizardPlugin.LOGGER.warn( "Cannot create a logfile for setup: " + logFile );
        }
    }

    /**
     * Register the file logger as listener.
     * 
     * @param spm plugin manager.
     */
    public void register( ServerPluginManager spm )
    {
        // Only the production check is repeated here; in help-center or recovery mode it still
        // registers, but logStream is null, so the callbacks write nothing.
        if( !ProductionEnvironmentCheck.inProduction() )
        {
            return;
        }
        spm.register( SetupStepsExecutionListener.class, this );
    }

    /**
     * Close stream and logger.
     */
    public void close()
    {
        if( appender != null )
        {
            LogManager.removeLoggingAppender( appender );
        }
        if( logStream != null )
        {
            logStream.close();
        }
    }

    /**
     * Call close and delete the logfile.
     */
    public void reset()
    {
        // Closes before deleting, so the stream no longer holds the file open; afterwards
        // getLogFile() returns null.
        close();
        if( logFile != null )
        {
            logFile.delete();
        }
        appender = null;
        logFile = null;
    }

    /**
     * Get the file where the logger writes to.
     * 
     * @return the log file, or null if there is none.
     */
    public File getLogFile()
    {
        return logFile;
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Generates new Filename")
    private File createLogFile()
    {
        String name = "SetupLog.txt";
        // Keeps an older SetupLog.txt: a taken name is replaced by a millisecond-stamped one,
        // retried until free, e.g. SetupLog_1700000000000.txt.
        while( Files.exists( Paths.get( name ) ) )
        {
            name = "SetupLog_" + System.currentTimeMillis() + ".txt";
        }
        return Paths.get( name ).toFile();
    }

    private void logThrowable( @Nonnull PrintStream stream, @Nonnull Throwable ex, LoggingEvent event )
    {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter( stringWriter );
        ex.printStackTrace( printWriter );

        // SQLException keeps its follow-up errors in a separate chain that printStackTrace does
        // not walk, so each one is appended on its own tab-indented line.
        if( ex instanceof SQLException )
        {
            // log also the chain of exceptions
            SQLException sqle = ((SQLException)ex).getNextException();
            while( sqle != null )
            {
                stringWriter.write( "\n\t" + sqle );
                sqle = sqle.getNextException();
            }
        }

        String out = stringWriter.toString();

        // The first line of printStackTrace output is the exception's toString(); substring(pos)
        // starts with the newline, which the tokenizer in writeLogLine drops.
        int pos = out.indexOf( "\n" );
        if( pos >= 0 )
        {
            // log the outer exception as regular log event
            writeLogLine( stream, event.getModule(), event.getLevel(), out.substring( 0, pos ), event.getLogID() );
            // and the rest as trace
            writeLogLine( stream, event.getModule(), LogLevel.TRACE, out.substring( pos ), event.getLogID() );
        }
        else
        {
            writeLogLine( stream, event.getModule(), event.getLevel(), ex.toString(), event.getLogID() );
        }
    }

    private static final void writeLogLine( @Nonnull PrintStream stream, String module, LogLevel level, String message,
                                            String id )
    {
        // The timestamp is taken once per call, so all lines of one message share the same prefix.
        String head = "[" + module + "," + level + "," + DateFormat.getDateTimeInstance().format( new Date() ) + ","
                      + id + "] ";
        // Both \n and \r are delimiters, so Windows line endings leave no stray \r, and blank
        // lines vanish: "a\n\nb" yields two prefixed lines, "a" and "b".
        StringTokenizer tokens = new StringTokenizer( message, "\n\r" );
        while( tokens.hasMoreTokens() )
        {
            String token = tokens.nextToken();
            stream.println( head + token );
        }
        stream.flush();
    }

    @Override
    public void executionPhaseFinished( boolean serverWillRestart, List<StepKey> executedSteps )
    {
        if( logStream != null )
        {
            writeLogLine( logStream, "SetupLogger", LogLevel.STATUS, "Setup Phase finished: SUCCESS", "0000" );
        }
    }

    @Override
    public void setupCompleted( boolean serverWillRestart )
    {
        if( logStream != null )
        {
            writeLogLine( logStream, "SetupLogger", LogLevel.STATUS, "Setup finished: SUCCESS", "0000" );
        }
    }

    @Override
    public void executionFailed( String failingStepMessage, Throwable error, List<StepKey> executedSteps )
    {
        if( logStream != null )
        {
            // The failing step's message and error are not written; only the FAILURE status line
            // is.
            writeLogLine( logStream, "SetupLogger", LogLevel.STATUS, "Setup finished: FAILURE", "0000" );
        }
    }

}
