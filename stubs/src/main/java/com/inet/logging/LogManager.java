// Stand-in for the host server's API: hands out the loggers by name and keeps the appenders that receive all log events.
package com.inet.logging;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The loggers of the process, one per name, and the appenders that receive the events of all of them.
 */
public class LogManager
{
    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

    private static final List<LoggingAppender> APPENDERS = new CopyOnWriteArrayList<>();

    /**
     * @param name the name of the logger
     * @return the logger of that name, created on first use
     */
    public static Logger getLogger( String name )
    {
        return LOGGERS.computeIfAbsent( name, Logger::new );
    }

    /**
     * @param appender receives every log event from now on
     */
    public static void addLoggingAppender( LoggingAppender appender )
    {
        APPENDERS.add( appender );
    }

    /**
     * @param appender receives no more log events
     */
    public static void removeLoggingAppender( LoggingAppender appender )
    {
        APPENDERS.remove( appender );
    }

    static List<LoggingAppender> getLoggingAppenders()
    {
        return APPENDERS;
    }
}
