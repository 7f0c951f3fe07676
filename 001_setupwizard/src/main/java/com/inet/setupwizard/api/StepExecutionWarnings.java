package com.inet.setupwizard.api;

/**
 * Holder class to add Warnings/Errors/Info messages during the execution of a setup step.
 */
public abstract class StepExecutionWarnings
{

  /**
   * One static instance is shared by all steps. set replaces it and set(null) clears it.
   */
  private static StepExecutionWarnings instance;

  /**
   * Sets the current instance of {@link StepExecutionWarnings}.
   *
   * @param impl the instance, may be null
   */
  public static void set( StepExecutionWarnings impl )
  {
    instance = impl;
  }

  /**
   * @return the current step execution warnings handler
   * @throws IllegalStateException if no instance is set
   */
  public static StepExecutionWarnings get()
  {
    // Unset outside step execution, in which case this throws instead of returning null.
    if( instance == null )
    {
      throw new IllegalStateException(
                                       "You can only use the StepExecutionWarnings when a setupStep is executed! For testing setup execution stuff please use the MockStepExecutionWarningsRule" );
    }
    return instance;
  }


  /**
   * @return if any error was logged
   */
  public abstract boolean hasErrors();

  /**
   * @return if any message was logged {@link #info(InfoMessageGetter)}
   */
  public abstract boolean hasInfos();

  /**
   * @return if any message was logged {@link #warn(InfoMessageGetter)}
   */
  public abstract boolean hasWarnings();

  /**
   * Logs the provided message as info.
   *
   * @param msg Message
   */
  public abstract void info( InfoMessageGetter msg );

  /**
   * Logs the provided message as warning.
   *
   * @param msg Message
   */
  public abstract void warn( InfoMessageGetter msg );

  /**
   * Logs the provided message as error.
   *
   * @param msg Message
   */
  public abstract void error( InfoMessageGetter msg );
}
