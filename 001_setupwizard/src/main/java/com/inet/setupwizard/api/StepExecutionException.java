package com.inet.setupwizard.api;

/**
 * Thrown by {@link SetupStep#execute} when a step can't be executed.
 */
public class StepExecutionException extends Exception
{

  /**
   * @param message the message
   */
  public StepExecutionException( String message )
  {
    super( message );
  }

  /**
   * @param cause the cause
   */
  public StepExecutionException( Throwable cause )
  {
    super( cause );
  }

  /**
   * @param message the message
   * @param cause the cause
   */
  public StepExecutionException( String message, Throwable cause )
  {
    super( message, cause );
  }
}
