// Stand-in for the host server's API: an extension that can hold the host server back until its work is done.
package com.inet.plugin.veto;

/**
 * Holds a veto while its {@link VetoSemaphore} is not completed. Registered at the plug-in manager as VetoPower.
 */
public interface VetoPower
{
    /**
     * @return the kind of the veto
     */
    VetoType getType();

    /**
     * @return the semaphore of the veto, or null if there is no veto
     */
    VetoSemaphore checkForVeto();
}
