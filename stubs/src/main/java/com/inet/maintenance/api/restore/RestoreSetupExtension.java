// Stand-in for the host server's API (maintenance plug-in): the setup's part in a restore, which the maintenance
// plug-in calls.
package com.inet.maintenance.api.restore;

/**
 * Registered at the plug-in manager as RestoreSetupExtension; the maintenance plug-in starts the setup run of a
 * restore through it and asks for its state.
 */
public interface RestoreSetupExtension
{
    /**
     * Prepares what the maintenance plug-in needs to carry on the restore after a server restart.
     */
    @FunctionalInterface
    interface RestartHandoff
    {
        /**
         * Stores the handoff so that it survives the restart.
         *
         * @throws Exception if it can't be stored
         */
        void prepare() throws Exception;
    }

    /**
     * Starts the setup run of the restore, unless it was started already.
     *
     * @param restartHandoff prepared when the run needs a restart
     * @return the state of the run
     */
    RestoreSetupState startOrGetState( RestartHandoff restartHandoff );

    /**
     * @return true if the restore can run the setup without a product update
     */
    boolean isApplicableWithoutProductUpdate();
}
