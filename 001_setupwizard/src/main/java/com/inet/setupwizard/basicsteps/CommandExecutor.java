package com.inet.setupwizard.basicsteps;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Optional;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This class provides support for running OS commands.
 */
public class CommandExecutor
{

    /**
     * Execute a command in a given working directory.
     * 
     * @param command
     *            the command that should be executed (tokenized).
     * @param wDir
     *            the working directory the command should run in.
     * @return The output of the command.
     * @throws UnsuccessfulExecutionException
     *             if execution was not successful
     */
    @SuppressFBWarnings( value = { "COMMAND_INJECTION" }, justification = "This is internal API" )
    public String executeCommand( String[] command, File wDir ) throws UnsuccessfulExecutionException
    {
        Process process;
        try
        {
            // A null environment inherits this process's environment, and a null wDir inherits the
            // current working directory.
            process = Runtime.getRuntime().exec( command, null, wDir );
            return runProcess( process );
        }
        catch( IOException | InterruptedException e )
        {
            // Launch failures and interruptions are wrapped too; these exceptions carry an empty
            // exit status.
            throw new UnsuccessfulExecutionException( e );
        }
    }

    /**
     * Execute a command
     * 
     * @param command
     *            the command that should be executed (tokenized).
     * @return The output of the command.
     * @throws UnsuccessfulExecutionException
     *             if execution was not successful
     */
    @SuppressFBWarnings( value = { "COMMAND_INJECTION" }, justification = "This is internal API" )
    public String executeCommand( String[] command ) throws UnsuccessfulExecutionException
    {
        try
        {
            Process process = Runtime.getRuntime().exec( command );
            return runProcess( process );
        }
        catch( IOException | InterruptedException e )
        {
            throw new UnsuccessfulExecutionException( e );
        }
    }

    /**
     * Execute a command
     * 
     * @param command
     *            the command that should be executed.
     * @return The output of the command.
     * @throws UnsuccessfulExecutionException
     *             if execution was not successful
     */
    @SuppressFBWarnings( value = { "COMMAND_INJECTION" }, justification = "This is internal API" )
    public String executeCommand( String command ) throws UnsuccessfulExecutionException
    {
        try
        {
            // The string is split on whitespace before launch; quote characters are not treated
            // specially by that split.
            Process process = Runtime.getRuntime().exec( command );
            return runProcess( process );
        }
        catch( IOException | InterruptedException e )
        {
            throw new UnsuccessfulExecutionException( e );
        }
    }

    /**
     * Both pipes are drained on their own threads while waiting, since a child blocks once an
     * unread pipe buffer fills; calling waitFor first could hang.
     */
    private String runProcess( Process process ) throws InterruptedException, UnsuccessfulExecutionException
    {
        OutputReader errorReader = new OutputReader( process.getErrorStream() );
        OutputReader outputReader = new OutputReader( process.getInputStream() );

        errorReader.start();
        outputReader.start();
        int exitStatus = process.waitFor();
        // Joining after waitFor ensures all output has been read before it is used.
        errorReader.join();
        outputReader.join();
        // A nonzero exit takes precedence over read errors and reports both captured streams.
        if( exitStatus != 0 )
        {
            throw new UnsuccessfulExecutionException( exitStatus, outputReader.getOutput(), errorReader.getOutput() );
        }
        // Only a read failure on standard output fails a successful run; the error stream's read
        // result is not checked.
        IOException ioe = outputReader.getIOException();
        if( ioe != null )
        {
            throw new UnsuccessfulExecutionException( ioe );
        }
        return outputReader.getOutput();
    }

    /**
     * Reads one stream line by line with the platform default charset. Each line is stored with
     * "\n", so "a\r\nb" becomes "a\nb\n".
     */
    private static class OutputReader extends Thread
    {
        private InputStream input;

        /**
         * StringBuffer because it is written by this thread and read by the caller after join.
         */
        private StringBuffer output;

        private IOException ioException;

        public OutputReader( InputStream in )
        {

            input = in;
            output = new StringBuffer();
        }

        public void run()
        {
            try
            {
                InputStreamReader reader = new InputStreamReader( input );
                BufferedReader bufferedReader = new BufferedReader( reader );

                String nextLine = "";
                do
                {
                    nextLine = bufferedReader.readLine();
                    if( nextLine != null )
                    {
                        output.append( nextLine ).append( "\n" );
                    }

                }
                while( nextLine != null );
            }
            catch( IOException e )
            {
                ioException = e;
            }

        }

        public String getOutput()
        {
            return output.toString();
        }

        public IOException getIOException()
        {
            return ioException;
        }

    }

    /**
     * Exception is thrown if an executed OS command did not return the correct exit status.
     */
    public static class UnsuccessfulExecutionException extends Exception
    {

        /**
         * Empty when the exception wraps a cause instead of reporting a process exit.
         */
        private Optional<Integer> exitStatus;

        /**
         * Creates a new exception with given exit status.
         * 
         * @param exitStatus
         *            the exit status
         */
        public UnsuccessfulExecutionException( int exitStatus )
        {
            super( "Process terminated with exit status " + exitStatus );
            this.exitStatus = Optional.of( exitStatus );
        }

        /**
         * Creates a new exception with given exit status and error message
         * 
         * @param exitStatus
         *            the exit status
         * @param errorMsg
         *            the error message from the command
         */
        public UnsuccessfulExecutionException( int exitStatus, String errorMsg )
        {
            super( "Process terminated with exit status " + exitStatus + "\n\tError msg: " + errorMsg );
            this.exitStatus = Optional.of( exitStatus );
        }

        /**
         * Creates a new exception with given exit status, output and error message
         * 
         * @param exitStatus
         *            the exit status
         * @param outputMsg
         *            the output of the command
         * @param errorMsg
         *            the error message from the command
         */
        public UnsuccessfulExecutionException( int exitStatus, String outputMsg, String errorMsg )
        {
            super( "\n\tProcess terminated with exit status " + exitStatus + "\n\tOutput msg: " + outputMsg + "\n\tError msg: " + errorMsg );
            this.exitStatus = Optional.of( exitStatus );
        }

        /**
         * Creates a new exception from Throwable
         * 
         * @param e
         *            the throwable
         */
        public UnsuccessfulExecutionException( Throwable e )
        {
            super( e );
            this.exitStatus = Optional.empty();
        }

        /**
         * Gets the exit status that has not been correct
         * 
         * @return the exit status
         */
        public Optional<Integer> getExitStatus()
        {
            return exitStatus;
        }

    }
}
