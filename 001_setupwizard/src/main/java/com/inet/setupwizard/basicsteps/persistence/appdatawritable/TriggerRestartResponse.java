package com.inet.setupwizard.basicsteps.persistence.appdatawritable;

import com.inet.annotations.JsonData;

/**
 * Custom RPC data class to hold restart response data
 */
@JsonData
public class TriggerRestartResponse
{

  /**
   * false means the restart was marked as required but could not be started now.
   */
  private boolean ok;

  /**
   * Create an response for the RPC to notify the user whether the restart was triggered or not 
   * 
   * @param ok {@code true} if restart triggered, {@code false} if not
   */
  public TriggerRestartResponse(boolean ok)
  {
    this.ok = ok;
  }

  /**
   * Used by the JSON mapper. ok stays false until it is filled.
   */
  @SuppressWarnings("unused")
  private TriggerRestartResponse() 
  {
  }

  /**
   * Returns whether the restart was triggered
   * 
   * @return {@code true} if restart triggered, {@code false} if not
   */
  public boolean isOk()
  {
    return ok;
  }

}
