// Stand-in for the host server's API: one log event, as the loggers hand it to the appenders.
package com.inet.logging;

/**
 * A log event: the logger's name, the level, the message (a text or a Throwable) and the event's number.
 */
public class LoggingEvent
{
    private final String module;

    private final LogLevel level;

    private final Object message;

    private final String logID;

    LoggingEvent( String module, LogLevel level, Object message, String logID )
    {
        this.module = module;
        this.level = level;
        this.message = message;
        this.logID = logID;
    }

    /**
     * @return the name of the logger
     */
    public String getModule()
    {
        return module;
    }

    /**
     * @return the level of the event
     */
    public LogLevel getLevel()
    {
        return level;
    }

    /**
     * @return the logged object, a text or a Throwable
     */
    public Object getMessage()
    {
        return message;
    }

    /**
     * @return the number of the event in this process, four digits at least
     */
    public String getLogID()
    {
        return logID;
    }
}
