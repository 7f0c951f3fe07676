package com.inet.setupwizard;

import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;

/**
 * A VetoPower that waits for the setup wizard to complete.
 */
public class SetupVetoPower implements VetoPower
{

  /**
   * The veto type of the setup
   */
  static public final VetoType SETUP_TYPE = new VetoType( "setup", 500 );

  /**
   * Set to null by markFinished, so checkForVeto returns null from then on.
   */
  private VetoSemaphore vetoSemaphore;

  private boolean finished;

  /**
   * Create a new SetupVetoPower
   */
  public SetupVetoPower()
  {
    // Message keys are resolved through the wizard's MSG bundle; the status link points to the
    // wizard path.
    vetoSemaphore = new VetoSemaphore( SetupWizardPlugin.MSG );
    vetoSemaphore.setStatusMessage( "SetupWizardWaiting" );
    vetoSemaphore.setStatusHref( "/setup" );
  }

  /**
   * This method is called when then setup wizard is finished and the login is permitted
   */
  public void markFinished()
  {
    // Repeated calls only set the flag again; the semaphore is completed just once.
    this.finished = true;
    if( vetoSemaphore != null )
    {
      vetoSemaphore.setStatusPercentage( 100 );
      vetoSemaphore.setStatusMessage( "SetupWizardFinishedSuccessfully" );
      vetoSemaphore.complete( null );
      vetoSemaphore = null;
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
    return vetoSemaphore;
  }

  /**
   * @return true if the setup is finished
   */
  public boolean isFinished()
  {
    return finished;
  }
}
