// Stand-in for the host server's API: watches the registered vetoes, tells which one holds the host server back, and
// reports each released veto to the ServerPluginManagerListeners.
package com.inet.plugin.veto;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;

import java.util.Comparator;
import java.util.List;

/**
 * Looks at the {@link VetoPower}s registered at the plug-in manager in the order of their {@link VetoType}s. The host
 * calls {@link #watchVetoes()} once after initFinished: it logs each held veto and, when one is released, logs it and
 * calls vetoFinished on every ServerPluginManagerListener.
 */
public class VetoManager
{
    private static final VetoManager INSTANCE = new VetoManager();

    private static final Logger LOGGER = LogManager.getLogger( "VetoManager" );

    /**
     * @return the veto manager
     */
    public static VetoManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return the state of the first veto that is held, or null if none is
     */
    public VetoStatus getCurrentVeto()
    {
        for( VetoPower power : vetoPowers() )
        {
            VetoSemaphore semaphore = power.checkForVeto();
            if( semaphore != null && !semaphore.isCompleted() )
            {
                return new VetoStatus( semaphore.getStatusText() );
            }
        }
        return null;
    }

    /**
     * Reports each registered veto that is not held as released now, and each held one when it is released.
     */
    public void watchVetoes()
    {
        for( VetoPower power : vetoPowers() )
        {
            VetoType type = power.getType();
            VetoSemaphore semaphore = power.checkForVeto();
            if( semaphore == null )
            {
                released( type, null );
                continue;
            }
            LOGGER.info( "Veto '" + type.getName() + "' held: " + semaphore.getStatus() );
            semaphore.whenCompleted( () -> released( type, semaphore ) );
        }
    }

    private void released( VetoType type, VetoSemaphore semaphore )
    {
        LOGGER.info( "Veto '" + type.getName() + "' released" + (semaphore == null ? "" : ": " + semaphore.getStatus()) );
        if( semaphore != null && semaphore.getError() != null )
        {
            LOGGER.error( semaphore.getError() );
        }
        for( ServerPluginManagerListener listener : ServerPluginManager.getInstance().get( ServerPluginManagerListener.class ) )
        {
            listener.vetoFinished( type );
        }
    }

    private static List<VetoPower> vetoPowers()
    {
        List<VetoPower> powers = ServerPluginManager.getInstance().get( VetoPower.class );
        powers.sort( Comparator.comparingInt( power -> power.getType().getOrder() ) );
        return powers;
    }
}
