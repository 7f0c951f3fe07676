package com.inet.setupwizard.api;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

/**
 * The problems that a {@link SetupStep} finds in its configuration: errors block the execution, warnings are only
 * shown. Sent to the wizard's page as part of each step's entry.
 */
@JsonData
public class SetupStepProblems
{

  private List<String> errors = new ArrayList<>();

  private List<String> warnings = new ArrayList<>();

  /**
   * @param error the localized error message
   */
  public void addError( String error )
  {
    errors.add( error );
  }

  /**
   * @param warning the localized warning message
   */
  public void addWarning( String warning )
  {
    warnings.add( warning );
  }

  /**
   * @return true if at least one error was added
   */
  public boolean hasErrors()
  {
    return !errors.isEmpty();
  }

  /**
   * @return the error messages
   */
  public List<String> getErrors()
  {
    return errors;
  }
}
