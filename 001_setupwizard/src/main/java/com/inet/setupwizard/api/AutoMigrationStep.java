package com.inet.setupwizard.api;

import com.inet.shared.utils.Version;

import javax.annotation.Nullable;

/**
 * A {@link SetupStep} which runs on startup and performs arbitrary migrations. Override this step if you want to run
 * {@link #execute(EmptyStepConfig, java.util.Map)} on every startup.
 * <p>
 * A step won't be executed if the implemented {@link #hasPendingTasks()} method returns {@code false}.
 */
public abstract class AutoMigrationStep extends AutoSetupStep
{

  /**
   * Always true, so this step is never skipped for lack of pending tasks.
   */
  @Override
  public boolean hasPendingTasks()
  {
    return true;
  }

  /**
   * Redeclared abstract, so every subclass must decide its migration version explicitly; null is
   * allowed.
   */
  @Nullable
  @Override
  public abstract Version getMigrationVersion();

  @Override
  public abstract boolean willPerformIrreversibleMigration( EmptyStepConfig stepConfig );

}
