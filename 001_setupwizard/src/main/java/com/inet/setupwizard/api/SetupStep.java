package com.inet.setupwizard.api;

import com.inet.plugin.DependencyClassLoader;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;
import com.inet.shared.utils.Version;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A step which can be executed while setup wizard is running. A step which is supposed to use a UI must provide
 * "index.html" to load the UI (see {@link #hasTemplate()}).<br>
 * <br>
 * The CONFIGURATION type provided as generic must be JSON (de-)serializable (annotated with {@link JsonData}).
 *
 * @param <CONFIGURATION> the class of the data to manage. This must be JSON (de-)serializable (annotated with
 *          {@link JsonData}).
 */
public abstract class SetupStep<CONFIGURATION extends StepConfiguration>
{

  /**
   * The name of the template of a step. If a resource with this name exists we assume this step has a ui
   */
  public static final String TEMPLATE_NAME = "index.html";

  /**
   * Non-null only between setStepExecutionProgressListener and
   * removeStepExecutionProgressListener.
   */
  private StepExecutionProgressListener progressListener;

  /**
   * The key of this step, this <em>must be unique</em>!
   *
   * @return the key of this setup step
   */
  public abstract StepKey stepKey();

  /**
   * @return the I18N name for this step
   */
  public abstract String getStepDisplayName();


  /**
   * Returns a resource of the UI of this step.
   *
   * @param resourcePath the path of the resource relative to this class
   *
   * @return the url of the resource or null if not found
   */
  public URL resourceURL( String resourcePath )
  {
    // Resolved relative to the concrete subclass's package, not SetupStep's; a leading "/" makes
    // the path classpath-absolute.
    return getClass().getResource( resourcePath );
  }

  /**
   * @return <code>true</code> when this step has its own UI page.
   */
  public final boolean hasTemplate()
  {
    // Depends on resourceURL, so subclasses that override it to return null have no UI.
    return resourceURL( TEMPLATE_NAME ) != null;
  }

  /**
   * Determine whether this step has any pending tasks. A step without any pending tasks won't be executed.
   *
   * @return if this step has any pending tasks
   */
  public abstract boolean hasPendingTasks();

  /**
   * @param stepConfig the step config as provided by this step only
   * @return true if a server restart will be required, otherweise false
   */
  public abstract boolean doesRequireToRestartServerAfterExecution( CONFIGURATION stepConfig );

  /**
   * Defines if this step will perform irreversible migrations depending on the given {@code stepConfig}.
   *
   * @param stepConfig to use. It is guaranteed that the generic type is matching (see {@link #getDataType()}).
   * @return {@code true} when it is set to (1) always perform irreversible changes or (2) depending on the given
   *         {@code stepConfig} there will be irreversible changes.
   */
  public boolean willPerformIrreversibleMigration( CONFIGURATION stepConfig )
  {
    return false;
  }

  /**
   * This will return the type used as generic definition for this step.<br>
   * <br>
   * Example:
   *
   * <pre>
   *
   *
   * public class SetupStepExample extends SetupStep&lt;ExampleData&gt;
   * {
   *
   * }
   * </pre>
   *
   *
   * <pre>
   * public class ExampleData extends StepConfiguration
   * {
   * ...
   * }
   * </pre>
   * <br>
   * This will return the {@link Class} "ExampleData" for the super class SetupStep
   *
   * @return the type used as generic definition for this step
   */
  public Type getDataType()
  {
    // walk up the class hierarchy until the generic SetupStep super class is found
    Class<?> clazz = this.getClass();
    // If the direct superclass is not parameterized, e.g. Foo extends Bar extends SetupStep<X>,
    // the result is null and the loop moves on to Bar, which yields X.
    Type dataType = extractConfigType( clazz.getGenericSuperclass() );
    while( dataType == null )
    {
      clazz = clazz.getSuperclass();
      dataType = extractConfigType( clazz.getGenericSuperclass() );

    }
    // The first type argument of the nearest parameterized superclass is returned. With Mid<A, C>
    // extends SetupStep<C>, a step extending Mid<P, Q> yields P, not Q. An unresolved type
    // variable is returned as is, not as a Class.
    return dataType;
  }

  /**
   * Here we check if type is a parameterized ParameterizedType => {@link SetupStep} of{@link StepConfiguration}.
   *
   * @param type the type to check
   * @return the config type as type or null
   */
  private Type extractConfigType( Type type )
  {
    if( !( type instanceof ParameterizedType ) )
    {
      return null;
    }
    if( isSetupStepType( type ) )
    {
      Type[] typeArguments = ( (ParameterizedType)type ).getActualTypeArguments();
      if( typeArguments != null && typeArguments.length > 0 )
      {
        return typeArguments[0];
      }
    }
    return null;
  }

  /**
   * Here we check if type is a SetupStep
   *
   * @param type a parameterized type
   * @return true if this has the super class {@link SetupStep}
   */
  private boolean isSetupStepType( Type type )
  {
    Type rawType = ( (ParameterizedType)type ).getRawType();
    if( rawType instanceof Class )
    {
      // True for SetupStep itself and for any generic subclass of it.
      return SetupStep.class.isAssignableFrom( (Class<?>)rawType );
    }
    return false;
  }

  /**
   * Check this step's configuration if there are any setup problems.
   *
   * @param stepConfig by this class provided configuration
   * @return the problems found for the configuration
   */
  public SetupStepProblems findProblemsWithConfig( CONFIGURATION stepConfig )
  {
    // By default a step reports no problems. Callers also accept null and replace it with an empty
    // set.
    return new SetupStepProblems();
  }

  /**
   * Add your code here to setup here.
   *
   * @param stepConfig the current step configuration
   * @param otherParameters a map providing the migration parameters for this step
   * @throws StepExecutionException in case of failure
   */
  public abstract void execute( CONFIGURATION stepConfig, Map<String, String> otherParameters )
    throws StepExecutionException;

  /**
   * The priority of the setup step.
   *
   * @return the priority
   */
  public abstract SetupStepPriority getPriority();

  /**
   * Provide a list of {@link ServiceMethod service methods} to provide the properties and validation functionality of
   * this plugin.
   *
   * @return List of {@link ServiceMethod service methods}
   */
  public List<ServiceMethod<?, ?>> getServiceMethods()
  {
    // per default there are no service methods for this step
    return new ArrayList<>();
  }

  /**
   * Will be shown (or not) depending the given {@link StepConfiguration}
   *
   * @param stepConfig configuration of this step
   * @return text to show depending on the step configuration
   */
  public abstract InfoMessageGetter getExecutionInfoMessage( CONFIGURATION stepConfig );

  /**
   * Called when the configuration of a previous step has changed. When this {@link SetupStep} depends on data of
   * other setup steps this is the place to update its configuration.
   *
   * @param storage the storage with the configurations of all steps
   * @param repository the repository of all steps
   * @param stepConfig the configuration of this step
   * @param changedStep the key of the step whose configuration has changed
   * @return the stepconfiguration
   */
  public abstract CONFIGURATION updateConfiguration( StepConfigurationStorage storage,
                                                     StepsRepository repository,
                                                     CONFIGURATION stepConfig,
                                                     StepKey changedStep );

  /**
   * Set the {@link StepExecutionProgressListener} used by this setup step while
   * {@link #execute(StepConfiguration, Map)} is called. After that, {@link #removeStepExecutionProgressListener()}
   * will be called.
   *
   * @param listener listener to receive progress events from this step
   */
  public void setStepExecutionProgressListener( StepExecutionProgressListener listener )
  {
    // Null is rejected; call removeStepExecutionProgressListener to clear.
    if( listener == null )
    {
      throw new IllegalArgumentException( "listener must not be null" );
    }
    this.progressListener = listener;
  }

  /**
   * called if listener for progress information is not needed anymore.
   */
  public void removeStepExecutionProgressListener()
  {
    this.progressListener = null;
  }

  /**
   * @return the progresslistener, never null
   * @throws IllegalStateException if listener has not been set, yet
   */
  protected StepExecutionProgressListener getStepExecutionProgressListener()
  {
    // Usable only while execute runs, between set and remove.
    if( progressListener == null )
    {
      throw new IllegalStateException( "this method should not be called when listener is not set" );
    }
    return this.progressListener;
  }

  /**
   * The execution restriction which controls whether a setup step can be executed multiple times.
   * <ul>
   * <li>{@link ExecutionRestriction#ALWAYS ...} need to be executed every time (use with care!)</li>
   * <li>{@link ExecutionRestriction#ONCE_PER_SETUP ...} needs to be executed once per setup</li>
   * <li>{@link ExecutionRestriction#ONLY_ONCE ...} needs to be executed only once during product life</li>
   * </ul>
   *
   * @deprecated legacy - use {@link #getMigrationVersion()} and
   *             {@link #getLastMigratedVersionOfThisPlugin()}
   *             to control the migrations
   * @return the execution restriction, by default {@link ExecutionRestriction#ONCE_PER_SETUP}
   */
  @Deprecated
  public ExecutionRestriction getExecutionRestriction()
  {
    return ExecutionRestriction.ONCE_PER_SETUP;
  }

  /**
   * The migration version controls when the migration will be triggered on an existing (older) installation. <br>
   * It can be {@code null} when this step is only for setting up a new instance.
   *
   * @return {@code null} if its for a new setup or the last version.
   */
  @Nullable
  public Version getMigrationVersion()
  {
    return null;
  }

  /**
   * @see SetupStep#getExecutionRestriction()
   */
  public enum ExecutionRestriction
  {
    /**
     * will be always executed
     */
    ALWAYS,

    /**
     * will be executed once per setup
     */
    ONCE_PER_SETUP,

    /**
     * will be executed once ever
     */
    ONLY_ONCE;
  }

  /**
   * @return will return the last migrated version, may return {@code null}
   */
  public Version getLastMigratedVersionOfThisPlugin()
  {
    String pluginId;
    // The plugin id comes from the loading class loader; classes outside a plugin loader count as
    // "inetcore".
    ClassLoader cl = this.getClass().getClassLoader();
    if( cl instanceof DependencyClassLoader )
    {
      pluginId = ( (DependencyClassLoader)cl ).getPluginId();
    }
    else
    {
      // not loaded by a plugin class loader
      pluginId = "inetcore";
    }
    return getLastMigratedVersionOf( pluginId );
  }

  /**
   * @param pluginId the id of the plugin
   * @return the Version of this pluginId, if unknown then null
   */
  public static Version getLastMigratedVersionOf( String pluginId )
  {
    // A system property takes precedence over recorded versions. For plugin "inetcore" the
    // property is "overridelastmigrated.inetcore".
    String versionAsString = System.getProperty( "overridelastmigrated." + pluginId );
    if( versionAsString != null )
    {
      return new Version( versionAsString );
    }
    versionAsString = ExecutionChainCtrl.LAST_MIGRATED_PLUGIN_VERSIONS.get().get( pluginId );
    // Null when nothing is recorded for this plugin id.
    return versionAsString == null ? null : new Version( versionAsString );
  }


}
