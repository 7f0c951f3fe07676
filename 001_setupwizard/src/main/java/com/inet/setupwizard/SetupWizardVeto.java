package com.inet.setupwizard;

import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;

/**
 * Veto Power of the Setup Wizard. You can complete it when the setup is
 * finished.
 */
public class SetupWizardVeto implements VetoPower
{

    /**
     * The VetoType of the setup wizard is called "setup"
     */
    public static final VetoType SETUP_TYPE = new VetoType( "setup", 500 );

    /**
     * Set to null once the setup finishes, after which checkForVeto returns null.
     */
    private VetoSemaphore semaphore;

    /**
     * Create a new instance with the initial status.
     */
    public SetupWizardVeto()
    {
        semaphore = new VetoSemaphore( SetupWizardPlugin.MSG );
        semaphore.setStatusMessage( "SetupWizardWaiting" );
        semaphore.setStatusHref( "/setup" );
    }

    /**
     * Finish the setup with a success message as status.
     */
    public void finishSetup()
    {
        // The null check makes repeated calls a no-op. Progress and message are set before
        // complete so the final status reads 100% and success.
        if( semaphore != null )
        {
            semaphore.setStatusPercentage( 100 );
            semaphore.setStatusMessage( "SetupWizardFinishedSuccessfully" );
            semaphore.complete( null );
            semaphore = null;
        }
    }

    @Override
    public VetoType getType()
    {
        return SETUP_TYPE;
    }

    @Override
    public VetoSemaphore checkForVeto()
    {
        return semaphore;
    }

}
