package com.inet.setupwizard.basicsteps.persistence.appdatawritable;

import com.inet.annotations.JsonData;

/**
 * Custom RPC data class to hold restart information
 */
@JsonData
public class CheckRestartedResponse
{

  /**
   * Set only in the constructor. true means no restart is pending anymore.
   */
  private boolean restarted;

  /**
   * Create the response
   * 
   * @param restarted {@code true} if server restarted, {@code false} if not
   */
  public CheckRestartedResponse(boolean restarted)
  {
    this.restarted = restarted;
  }

}
