// Stand-in for the host server's API: a named logger that prints to standard output as "[LEVEL] [name] text" and
// hands each event to the appenders of the LogManager.
package com.inet.logging;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named logger with a level, see {@link LogLevel} for which events it passes on. Get it from
 * {@link LogManager#getLogger(String)}.
 */
public class Logger
{
    private static final AtomicInteger EVENT_COUNT = new AtomicInteger();

    private final String name;

    private volatile int logLevel = LogLevel.INFO.getNumber();

    Logger( String name )
    {
        this.name = name;
    }

    /**
     * @return the level of this logger, 3 (INFO) unless set
     */
    public int getLogLevel()
    {
        return logLevel;
    }

    /**
     * @param logLevel the new level of this logger
     */
    public void setLogLevel( int logLevel )
    {
        this.logLevel = logLevel;
    }

    /**
     * @param message a text or a Throwable
     */
    public void status( Object message )
    {
        log( LogLevel.STATUS, message );
    }

    /**
     * @param message a text or a Throwable
     */
    public void fatal( Object message )
    {
        log( LogLevel.FATAL, message );
    }

    /**
     * @param message a text or a Throwable
     */
    public void error( Object message )
    {
        log( LogLevel.ERROR, message );
    }

    /**
     * @param message a text or a Throwable
     */
    public void warn( Object message )
    {
        log( LogLevel.WARN, message );
    }

    /**
     * @param message a text or a Throwable
     */
    public void info( Object message )
    {
        log( LogLevel.INFO, message );
    }

    /**
     * @param message a text or a Throwable
     */
    public void debug( Object message )
    {
        log( LogLevel.DEBUG, message );
    }

    private void log( LogLevel level, Object message )
    {
        if( level.getNumber() > logLevel )
        {
            return;
        }
        synchronized( System.out )
        {
            System.out.println( "[" + level + "] [" + name + "] " + message );
            if( message instanceof Throwable )
            {
                ((Throwable)message).printStackTrace( System.out );
            }
        }
        LoggingEvent event = new LoggingEvent( name, level, message, String.format( "%04d", EVENT_COUNT.incrementAndGet() ) );
        for( LoggingAppender appender : LogManager.getLoggingAppenders() )
        {
            appender.append( event );
        }
    }
}
