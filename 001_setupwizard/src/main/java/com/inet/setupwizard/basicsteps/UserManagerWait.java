package com.inet.setupwizard.basicsteps;

import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.veto.VetoStatus;
import com.inet.plugin.veto.VetoType;
import com.inet.search.veto.UserSearchIndexVetoPower;
import com.inet.setupwizard.SetupWizardPlugin;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepExecutionProgressInfo;
import com.inet.setupwizard.api.StepExecutionProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Blocks setup steps until the {@link UserSearchIndexVetoPower} is finished.
 */
public class UserManagerWait
{
    /**
     * Guards managerReady and listeners, and is the monitor that waiting steps block on.
     */
    private static Object lock = new Object();

    private static boolean managerReady = false;

    private static List<StepExecutionProgressListener> listeners = new ArrayList<>();

    /**
     * A poller thread that periodically reports the waiting state to the registered listeners as long as the
     * {@link UserSearchIndexVetoPower} is not done.
     */
    private static Thread pollerThread = new Thread( () -> {
        // Posts a progress update to every waiting listener about every 5 seconds until the veto
        // finishes.
        while( !managerReady )
        {
            synchronized( lock )
            {
                for( StepExecutionProgressListener l : listeners )
                {
                    // The message is built when the supplier is called, so it reflects the veto
                    // current at that moment.
                    l.progressInfoUpdated( new StepExecutionProgressInfo( StepExecutionProgressListener.PROGRESS_NO_CHANGE, () -> {
                        VetoStatus currentVeto = VetoManager.getInstance().getCurrentVeto();
                        if( currentVeto != null )
                        {
                            return SetupWizardPlugin.MSG.getMsg( "Step.waitingForUserManagerWithMessage",
                                                                 currentVeto.getMessage() );
                        }
                        else
                        {
                            return SetupWizardPlugin.MSG.getMsg( "Step.waitingForUserManager" );
                        }
                    } ) );
                }
            }
            try
            {
                Thread.sleep( 5_000 );
            }
            catch( InterruptedException ex )
            {
                // ignore
            }
        }
        listeners.clear();
    }, "Setup UserManagerWait Poller" );

    /**
     * If the {@link UserSearchIndexVetoPower} is not done yet, it will block until it is done. Nothing happens if it is
     * done already.
     * 
     * @param executionProgressListener
     *            to update with progress
     * @param step
     *            the step that waits for the veto power
     */
    public static void waitForUserManagerVeto( StepExecutionProgressListener executionProgressListener, SetupStep<?> step )
    {
        // Returns at once when the veto has already finished; otherwise registers the listener and
        // blocks.
        synchronized( lock )
        {
            if( !managerReady )
            {
                if( executionProgressListener != null )
                {
                    listeners.add( executionProgressListener );
                }
                // A Thread can start only once. The poller ends only after managerReady is true,
                // and this branch is not reached then.
                if( !pollerThread.isAlive() )
                {
                    // Daemon, so the poller does not keep the JVM alive.
                    pollerThread.setDaemon( true );
                    pollerThread.start();
                }

                try
                {
                    // wait() releases lock, letting vetoFinished take it and notify; an interrupt
                    // surfaces as IllegalStateException. A wakeup before the veto finished waits again.
                    while( !managerReady )
                    {
                        lock.wait();
                    }
                }
                catch( InterruptedException ex )
                {
                    throw new IllegalStateException( ex );
                }
                if( executionProgressListener != null )
                {
                    // An empty message replaces the waiting text once blocking ends.
                    executionProgressListener.progressInfoUpdated( new StepExecutionProgressInfo( StepExecutionProgressListener.PROGRESS_NO_CHANGE, () -> "" ) );
                }
            }
        }
    }

    /**
     * A listener that will be notified if the {@link UserSearchIndexVetoPower} is finished.
     * 
     * @return the listener instance to register
     */
    public static ServerPluginManagerListener listener()
    {
        return new ServerPluginManagerListener()
        {
            @Override
            public void vetoFinished( VetoType vetoType )
            {
                if( vetoType == UserSearchIndexVetoPower.TYPE )
                {
                    synchronized( lock )
                    {
                        managerReady = true;
                        // notifyAll wakes every blocked step, not just one.
                        lock.notifyAll();
                    }
                }
            }
        };
    }
}
