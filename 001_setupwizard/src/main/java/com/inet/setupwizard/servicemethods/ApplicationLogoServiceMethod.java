package com.inet.setupwizard.servicemethods;

import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Serves the logo file of the remote gui information of the application.
 *
 */
public class ApplicationLogoServiceMethod extends ServiceMethod<Void, Void>
{

    /**
     * Calls serveStaticContent and serves the logo file specified in the remote gui information of the
     * {@link ApplicationDescription}.
     *
     * @param request
     * @param response
     * @param object
     * @return null
     * @throws IOException
     */
    public Void serveLogo( HttpServletRequest request, HttpServletResponse response, Void object ) throws IOException
    {
        // The logo URL comes from the single ApplicationDescription instance. serveStaticContent
        // writes the response body, so this method returns null.
        AngularContentService.serveStaticContent( request, response,
                                                  ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class ).getRemoteGuiInformation().getLogoURL(),
                                                  "/setup", false );
        return null;
    }

    @Override
    public String getMethodName()
    {
        return "getApplicationLogo";
    }

    /**
     * Both static-content methods in this package return 2, while the JSON request methods return
     * 1.
     */
    public short getMethodType()
    {
        return 2;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void object ) throws IOException
    {
        return serveLogo( request, response, object );
    }

}
