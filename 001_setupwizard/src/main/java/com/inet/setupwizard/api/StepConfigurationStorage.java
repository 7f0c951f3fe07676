package com.inet.setupwizard.api;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A storage for the {@link StepConfiguration} storage holding the configurations provided by the setupwizard.
 */
@JsonData
public class StepConfigurationStorage
{


  /**
   * Insertion order defines which steps count as "after" another in entriesAfter.
   */
  private List<StepConfigurationStorageEntry> configs = new ArrayList<>();

  /**
   * Add a step to the storage
   *
   * @param stepKey the key of the step
   * @param step the configuration of the step
   * @throws IllegalArgumentException if the storage already contains this stepKey
   */
  public void add( StepKey stepKey, StepConfiguration step )
  {
    if( stepKey == null )
    {
      throw new IllegalArgumentException( "step key must not be null" );
    }
    if( step == null )
    {
      throw new IllegalArgumentException( "step configuration must not be null" );
    }
    // Keys are unique, so get and entriesAfter always match at most one entry.
    if( contains( stepKey ) )
    {
      throw new IllegalArgumentException( "storage already contains step with key \"" + stepKey.toString() + "\"" );
    }
    configs.add( new StepConfigurationStorageEntry( stepKey, step ) );
  }

  private boolean contains( StepKey stepKey )
  {
    return configs.stream().anyMatch( entry -> stepKey.equals( entry.stepKey() ) );
  }

  /**
   * @return number of steps in this storage
   */
  public int size()
  {
    return configs.size();
  }

  /**
   * @return true if this storage is empty
   */
  public boolean isEmpty()
  {
    return configs.size() == 0;
  }

  /**
   * Get all steps from the storage
   *
   * @return list of all added steps
   */
  public List<StepConfigurationStorageEntry> entries()
  {
    // Only the list is copied. The entries are shared, so setters called on them change this
    // storage.
    return new ArrayList<>( configs );
  }

  /**
   * Get all steps after the step with key.
   *
   * @param key the key of the step after which all entries are returned
   * @return list of all steps which are after the stepKey, or empty list if key is the last element
   * @throws IllegalArgumentException if the storage does not contain the given step
   * @throws IllegalArgumentException if stepKey is null
   */
  public List<StepConfigurationStorageEntry> entriesAfter( StepKey key )
  {
    if( key == null )
    {
      throw new IllegalArgumentException( "key must be not null" );
    }

    // With entries [A, B, C], B yields [C] and C yields an empty list.
    for( int i = 0; i < configs.size(); i++ )
    {
      if( configs.get( i ).stepKey().equals( key ) )
      {
        // This is a view backed by the storage. Adding to the storage while it is in use makes
        // later access to the view throw ConcurrentModificationException.
        return configs.subList( i + 1, configs.size() );
      }
    }
    // An unknown key throws here, whereas get returns null.
    throw new IllegalArgumentException( "storage does not contain configuration for key: " + key.toString() );
  }

  /**
   * return the step configuration for this step
   *
   * @param stepKey the key of the step
   * @return the the {@link StepConfiguration} for this step OR null when not found
   * @throws IllegalArgumentException if stepKey is null
   */
  public StepConfigurationStorageEntry get( StepKey stepKey )
  {
    if( stepKey == null )
    {
      throw new IllegalArgumentException( "step key must not be null" );
    }

    try
    {
      // findFirst().get() throws NoSuchElementException when nothing matches, which is turned into
      // null.
      return configs.stream().filter( entry -> stepKey.equals( entry.stepKey() ) ).findFirst().get();
    }
    catch( NoSuchElementException e )
    {
      return null;
    }

  }

  /**
   * A storage entry of the {@link StepConfigurationStorage}. Holds the internal representation of the steps
   * configuration and problems
   */
  @JsonData
  public static class StepConfigurationStorageEntry
  {

    private String stepKey;

    /**
     * The config is kept as JSON, so each read deserializes a new object. Edits to a returned
     * config are lost until setStepConfiguration is called.
     */
    private String jsonData;

    private SetupStepProblems problems = new SetupStepProblems();

    private String executionInfoMessage;

    private StepConfigurationStorageEntry( StepKey stepKey, StepConfiguration stepConfig )
    {
      // The key is stored as a string; stepKey() builds a new StepKey each call, so compare keys
      // with equals.
      this.stepKey = stepKey.toString();
      setStepConfiguration( stepConfig );
    }

    @SuppressWarnings( "unused" )
    private StepConfigurationStorageEntry()
    {
      // needed for JSON serialization
    }

    /**
     * @return step key
     */
    public StepKey stepKey()
    {
      return new StepKey( stepKey );
    }

    /**
     * @param clazz the class of the Step or its generic super type
     * @return the configuration of the step
     * @throws ClassCastException if step configuration is not compatible to the given class
     */
    @SuppressWarnings( "unchecked" )
    public <T extends StepConfiguration> T stepConfiguration( Type clazz )
    {
      // clazz may be a ParameterizedType as returned by SetupStep.getDataType.
      return (T)new Json().fromJson( jsonData, clazz );
    }

    /**
     * Set the step configuration for this entry.
     *
     * @param stepConfig Step configuration
     */
    public void setStepConfiguration( StepConfiguration stepConfig )
    {
      jsonData = new Json().toJson( stepConfig );
    }


    /**
     * @return the problems collected for this step
     */
    public SetupStepProblems getProblems()
    {
      return problems;
    }

    /**
     * Set the problems collected for this step.
     *
     * @param problems the problems collected for this step
     */
    public void setProblems( SetupStepProblems problems )
    {
      this.problems = problems;
    }

    /**
     * @return the execution info message of this step
     */
    public String getExecutionInfoMessage()
    {
      return executionInfoMessage;
    }

    /**
     * Sets the message to be shown (or not) depending on {@link StepConfiguration}
     *
     * @param executionInfoMessage the message provider, may be null
     */
    public void setExecutionInfoMessage( InfoMessageGetter executionInfoMessage )
    {
      // The message is resolved to text at set time; later changes to the getter are not
      // reflected.
      this.executionInfoMessage = executionInfoMessage == null ? null : executionInfoMessage.getMsg();
    }
  }

}
