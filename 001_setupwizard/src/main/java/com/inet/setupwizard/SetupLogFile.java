/*
 * Mirrors the application's log output into a text file in the working directory while setup runs,
 * and adds status lines when setup phases finish or fail. Only in production, the constructor
 * picks an unused file name, opens a print stream on it and registers an anonymous appender with
 * LogManager. That appender sends each logging event to writeLine, or to writeThrowable when the
 * message is a Throwable. register adds the object to the plugin manager as a
 * SetupStepsExecutionListener so the three callbacks can write outcome lines. close detaches the
 * appender and closes the stream; reset also deletes the file and drops the references, after
 * which getLogFile returns null.
 */
package com.inet.setupwizard;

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

/**
 * Holds a log file that records the log output during the setup.
 *
 */
public class SetupLogFile implements SetupStepsExecutionListener
{

    private File logFile;

    private PrintStream stream;

    private LoggingAppender appender;

    SetupLogFile()
    {
        // Outside production nothing is created, so logFile, stream and appender all stay null and
        // every later null check turns the object into a no-op.
        if (!ProductionEnvironmentCheck.inProduction()) {
            return;
        }

        // createLogFile only chooses a path; the file itself comes into existence when the
        // PrintStream opens it.
        logFile = createLogFile();
        try
        {
            stream = new PrintStream( logFile );
            appender = new LoggingAppender()
            {

                @Override
                public void append( LoggingEvent ev )
                {
                    Object message = ev.getMessage();
                    if( message instanceof Throwable )
                    {
                        // Throwable messages are expanded into their stack trace instead of being
                        // reduced to String.valueOf.
                        writeThrowable( stream, (Throwable)message, ev );
                    }
                    else
                    {
                        writeLine( stream, ev.getModule(), ev.getLevel(), String.valueOf( message ), ev.getLogID() );
                    }
                }
            };
            // The appender is added only after the stream opened, so events never arrive while the
            // stream is still null.
            LogManager.addLoggingAppender( appender );
            writeLine( stream, "SetupLogger", LogLevel.STATUS, "This file contains normal log up to the point when the setup is completed.", "0000" );
        }
        catch( FileNotFoundException ex )
        {
            // On failure the stream stays null and no appender is registered, so the callbacks
            // write nothing, but logFile still holds the chosen path.
            SetupWizardPlugin.LOGGER.error( ex );
            SetupWizardPlugin.LOGGER.error( "Cannot create a logfile for setup" );
        }
    }

    /**
     * Register this supplier to receive the event about the execution finished.
     * 
     * @param spm a plugin manager
     */
    public void register( ServerPluginManager spm )
    {
        if (!ProductionEnvironmentCheck.inProduction()) {
            return;
        }

        spm.register( SetupStepsExecutionListener.class, this );
    }

    /**
     * Close the log stream to allow the deletion of the log file.
     * 
     */
    public void close()
    {
        if( stream != null )
        {
            stream.close();
        }
        if( appender != null )
        {
            LogManager.removeLoggingAppender( appender );
        }
    }

    /**
     * close runs first so the stream releases the file before delete is attempted.
     */
    public void reset() {
        close();
        if (logFile != null) {
            logFile.delete();
        }
        appender = null;
        logFile = null;
    }

    /**
     * @return log file or null, if no log file is available.
     */
    public File getLogFile()
    {
        return logFile;
    }

    /**
     * Creates a log file in the working directory with a name that is not used yet.
     * 
     * @return new file.
     */
    private File createLogFile()
    {
        String filename = "SetupLog.txt";
        // A relative name resolves against the working directory; if SetupLog.txt exists the name
        // becomes SetupLog_<current millis>.txt, and the loop retries with a later timestamp
        // should that name exist as well.
        while( Files.exists( Paths.get( filename ) ) )
        {
            filename = "SetupLog_" + System.currentTimeMillis() + ".txt";
        }
        return Paths.get( filename ).toFile();
    }

    private void writeThrowable( @Nonnull PrintStream stream, @Nonnull Throwable t, LoggingEvent ev )
    {
        StringWriter writer = new StringWriter();
        // The first line of a printed stack trace is the throwable's toString, and the frames
        // follow on further lines.
        t.printStackTrace( new PrintWriter( writer ) );
        if( t instanceof SQLException )
        {
            SQLException next = (SQLException)t;
            // Each exception chained through getNextException is added as a tab-indented line
            // after the trace.
            while( (next = next.getNextException()) != null )
            {
                writer.write( "\n\t" + next );
            }
        }
        String txt = writer.toString();
        // For "java.io.IOException: x\n\tat A.b(A.java:1)" the first line is logged at the event's
        // level and the rest, starting at the newline, at TRACE.
        int i = txt.indexOf( "\n" );
        if( i >= 0 )
        {
            writeLine( stream, ev.getModule(), ev.getLevel(), txt.substring( 0, i ), ev.getLogID() );
            // The txt was formated as tree or whatever, so simply print it out as trace message
            writeLine( stream, ev.getModule(), LogLevel.TRACE, txt.substring( i ), ev.getLogID() );
        }
        else
        {
            // Without a newline the text is written as one line at the event's level.
            writeLine( stream, ev.getModule(), ev.getLevel(), t.toString(), ev.getLogID() );
        }
    }

    private static final void writeLine( @Nonnull PrintStream stream, String module, LogLevel level, String txt, String id )
    {
        // The prefix is built once per call, so every line of a multi-line message shares the same
        // timestamp, module, level and id.
        String prefix = '[' + module + ',' + level + ',' + DateFormat.getDateTimeInstance().format( new Date() ) + ',' + id + "] ";
        // "\n" and "\r" both act as delimiters and empty tokens are skipped, so "\r\n" counts as
        // one break, blank lines vanish and an empty message writes nothing.
        StringTokenizer tok = new StringTokenizer( txt, "\n\r" );
        while( tok.hasMoreTokens() )
        {
            stream.println( prefix + tok.nextToken() );
        }
        // Flushing after each message keeps the file current even if the process stops abruptly.
        stream.flush();
    }

    @Override
    public void executionPhaseFinished( boolean serverWillRestart, List<StepKey> executedSteps )
    {
        // The stream is null outside production or after the file could not be opened.
        if( stream != null )
        {
            writeLine( stream, "SetupLogger", LogLevel.STATUS, "Setup Phase finished: SUCCESS", "0000" );
        }
    }

    @Override
    public void setupCompleted( boolean serverWillRestart )
    {
        if( stream != null )
        {
            writeLine( stream, "SetupLogger", LogLevel.STATUS, "Setup finished: SUCCESS", "0000" );
        }
    }

    @Override
    public void executionFailed( String failingStepMessage, Throwable error )
    {
        // Only the FAILURE marker is written; the failing step message and the error are not
        // recorded here.
        if( stream != null )
        {
            writeLine( stream, "SetupLogger", LogLevel.STATUS, "Setup finished: FAILURE", "0000" );
        }
    }
}
