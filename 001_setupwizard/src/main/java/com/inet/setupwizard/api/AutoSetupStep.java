package com.inet.setupwizard.api;

import java.net.URL;

/**
 * <em>Note:</em> this is only a convenience implementation of {@link SetupStep}.<br>
 * <br>
 * This {@link SetupStep} does not provide an UI and uses an {@link EmptyStepConfig}. Override this step if you want to
 * run code for logic migration or data migration.
 * <p>
 * A step won't be executed if the implemented {@link #hasPendingTasks()} method returns {@code false}.
 */
public abstract class AutoSetupStep extends SetupStep<EmptyStepConfig>
{

  /**
   * Final, so no automatic step can request a restart.
   */
  @Override
  public final boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig stepConfig )
  {
    // an automatic step never requires a restart
    return false;
  }

  /**
   * Always a fresh empty config. Changes to earlier steps never alter this step, and its constant
   * hash means it is never reported as updated.
   */
  @Override
  public final EmptyStepConfig updateConfiguration( StepConfigurationStorage storage, StepsRepository repository,
                                                    EmptyStepConfig stepConfig, StepKey changedStep )
  {
    return new EmptyStepConfig();
  }


  /**
   * Returning null makes hasTemplate() false for every automatic step.
   */
  @Override
  public final URL resourceURL( String tail )
  {
    // automatic steps have no UI
    return null;
  }

}
