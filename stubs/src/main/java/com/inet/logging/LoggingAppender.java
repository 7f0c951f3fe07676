// Stand-in for the host server's API: a receiver of all log events, added at the LogManager.
package com.inet.logging;

/**
 * Receives every log event that a logger passes on, see {@link LogManager#addLoggingAppender(LoggingAppender)}.
 */
public interface LoggingAppender
{
    /**
     * @param event the log event
     */
    void append( LoggingEvent event );
}
