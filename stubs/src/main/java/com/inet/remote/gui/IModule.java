// Stand-in for the host server's API: a module (an app) of the remote GUI.
package com.inet.remote.gui;

import com.inet.permissions.Permission;

import java.net.URL;

/**
 * A module of the remote GUI, registered at the plug-in manager as IModule. The {@link ModuleManager} lists it.
 */
public interface IModule
{
    /**
     * The kind of the module's content.
     */
    enum TYPE
    {
        ANGULAR
    }

    /**
     * @return the display name
     */
    String getName();

    /**
     * @return the path of the module's web application, e.g. "/setup"
     */
    String getPath();

    /**
     * @return the description
     */
    String getDescription();

    /**
     * @return the URL of the small icon, or null for the default icon
     */
    String getIconUrl();

    /**
     * @param width the wanted width
     * @return the URL of the big icon
     */
    URL getBigIconUrl( int width );

    /**
     * @return true if the module is hidden from the module list
     */
    boolean isInternal();

    /**
     * @return the permission needed to use the module, or null if none
     */
    Permission getRequiredPermission();

    /**
     * @param manager the module manager
     * @return the content of the module, or null if its type needs none
     */
    Object getContent( ModuleManager manager );

    /**
     * @return the kind of the content
     */
    TYPE getType();

    /**
     * @return the color of the module as CSS color
     */
    String getColor();

    /**
     * @return true if a veto can block the module
     */
    boolean blockableByVeto();
}
