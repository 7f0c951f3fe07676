// Stand-in for the host server's API: the annotation that describes a plug-in's main class.
package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a {@link ServerPlugin}: its id, version and the plug-ins it depends on. Lists are separated by ';'.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo
{
    /**
     * @return the plug-in id
     */
    String id();

    /**
     * @return the ids of the plug-ins that must be loaded
     */
    String dependencies();

    /**
     * @return the ids of the plug-ins that are used when they are loaded
     */
    String optionalDependencies();

    /**
     * @return the group of the plug-in
     */
    String group();

    /**
     * @return the flags of the plug-in
     */
    String flags();

    /**
     * @return the version of the plug-in
     */
    String version();

    /**
     * @return the packages that other plug-ins may use
     */
    String packages();

    /**
     * @return the resource path of the plug-in's icon
     */
    String icon();
}
