// Stand-in for the host server's API: the semaphore of a veto: held with a status until it is completed.
package com.inet.plugin.veto;

import com.inet.classloader.I18nMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a veto until {@link #complete(Throwable)} is called. Its status is a message key of the given messages, a link
 * and a percentage.
 */
public class VetoSemaphore
{
    private final I18nMessages msg;

    private String statusMessage;

    private String statusHref;

    private int statusPercentage;

    private boolean completed;

    private Throwable error;

    private final List<Runnable> completionListeners = new ArrayList<>();

    /**
     * @param msg the messages of the status keys, or null if the status messages are texts
     */
    public VetoSemaphore( I18nMessages msg )
    {
        this.msg = msg;
    }

    /**
     * @param key the message key of the status
     */
    public synchronized void setStatusMessage( String key )
    {
        this.statusMessage = key;
    }

    /**
     * @param href the page that shows the work the veto waits for
     */
    public synchronized void setStatusHref( String href )
    {
        this.statusHref = href;
    }

    /**
     * @param percentage how much of the work is done
     */
    public synchronized void setStatusPercentage( int percentage )
    {
        this.statusPercentage = percentage;
    }

    /**
     * Releases the veto. Only the first call counts.
     *
     * @param error why the work failed, or null if it succeeded
     */
    public void complete( Throwable error )
    {
        List<Runnable> listeners;
        synchronized( this )
        {
            if( completed )
            {
                return;
            }
            completed = true;
            this.error = error;
            listeners = new ArrayList<>( completionListeners );
            completionListeners.clear();
        }
        listeners.forEach( Runnable::run );
    }

    synchronized boolean isCompleted()
    {
        return completed;
    }

    synchronized Throwable getError()
    {
        return error;
    }

    synchronized String getStatusText()
    {
        return msg == null || statusMessage == null ? statusMessage : msg.getMsg( statusMessage );
    }

    synchronized String getStatus()
    {
        return getStatusText() + " (" + statusPercentage + "%, " + statusHref + ")";
    }

    /**
     * Runs the listener once the veto is released, at once if it already is.
     */
    void whenCompleted( Runnable listener )
    {
        synchronized( this )
        {
            if( !completed )
            {
                completionListeners.add( listener );
                return;
            }
        }
        listener.run();
    }
}
