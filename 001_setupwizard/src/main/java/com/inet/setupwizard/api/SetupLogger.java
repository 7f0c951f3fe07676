package com.inet.setupwizard.api;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * class to hold the SetupWizard{@link Logger}
 */
public class SetupLogger
{
  /**
   * The logger
   */
  public static final Logger LOGGER = LogManager.getLogger( "SetupWizard" );

}
