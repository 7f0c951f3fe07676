// Stand-in for the host server's API: the levels of log events.
package com.inet.logging;

/**
 * The level of a log event. A {@link Logger} passes an event on when the event's number is at most the logger's
 * level: STATUS and FATAL always, ERROR from level 1, WARN from 2, INFO from 3, DEBUG from 4, TRACE from 5.
 */
public enum LogLevel
{
    STATUS( 0 ), FATAL( 0 ), ERROR( 1 ), WARN( 2 ), INFO( 3 ), DEBUG( 4 ), TRACE( 5 );

    private final int number;

    LogLevel( int number )
    {
        this.number = number;
    }

    /**
     * @return the lowest logger level that passes events of this level
     */
    int getNumber()
    {
        return number;
    }
}
