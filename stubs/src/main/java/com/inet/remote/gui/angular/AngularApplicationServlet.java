// Stand-in for the host server's API: the servlet of a remote GUI module with an AngularJS page.
package com.inet.remote.gui.angular;

import com.inet.http.PluginServlet;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The servlet of a remote GUI module. The host serves it at its path (e.g. "/setup") and below; the tail is the
 * request path after the module path. A request is answered in this order:
 * <ol>
 * <li>{@code <path>/<methodName>} (GET or POST) calls the service method of that name. The request body is the JSON
 * form of the method's request type (e.g. {@code {"uuid":"..."}}, or a JSON string for String); an empty body or the
 * request type Void gives null. Method type 1 answers with the JSON form of the result
 * ({@code application/json; charset=utf-8}; "null" for a null result, keeping a status the method set); method type 2
 * writes the response itself (e.g. {@code <path>/getStepTemplate?key=<stepKey>}).</li>
 * <li>Any other method than GET gets 405.</li>
 * <li>{@code <path>/<name>} of a combined file registered as CombinedFileDescription for "remotegui" (e.g.
 * "setupWizardCore.js", "defaulttheme.css") serves that file's parts, see
 * {@link com.inet.file.FileCombiner.CombinedFile}.</li>
 * <li>All other GET requests go to {@link #handleGet}, which may use
 * {@link AngularContentService#serveTemplate} (the index page), {@link AngularContentService#serveLibResource}
 * (AngularJS) and {@link AngularContentService#serveStaticContent} (static files).</li>
 * </ol>
 */
public abstract class AngularApplicationServlet extends HttpServlet implements PluginServlet
{
    private final String path;

    private final Map<String, ServiceMethod<?, ?>> serviceMethods = new ConcurrentHashMap<>();

    /**
     * @param path the path of the module, e.g. "/setup"
     */
    public AngularApplicationServlet( String path )
    {
        this.path = path;
    }

    /**
     * @return the path of the module
     */
    public String getPath()
    {
        return path;
    }

    @Override
    public String getPathSpec()
    {
        return path;
    }

    /**
     * Registers a service method under its method name.
     *
     * @param method the service method
     */
    protected void addServiceMethod( ServiceMethod<?, ?> method )
    {
        serviceMethods.put( method.getMethodName(), method );
    }

    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        HashMap<String, String> param = new HashMap<>();
        if( "GET".equals( req.getMethod() ) )
        {
            // not for a POST: reading its parameters could consume a form body before a service method reads it
            req.getParameterMap().forEach( ( key, values ) -> param.put( key, values[0] ) );
        }
        handle( req, resp, req.getPathInfo(), param );
    }

    /**
     * Answers a request of this module, see the class comment.
     *
     * @param req the request
     * @param resp the response
     * @param tail the request path after the module path, may be null
     * @param param the parameters of a GET request, the first value of each
     * @throws IOException if the response can't be written
     */
    public void handle( HttpServletRequest req, HttpServletResponse resp, String tail, HashMap<String, String> param )
        throws IOException
    {
        String name = tail == null ? "" : tail.startsWith( "/" ) ? tail.substring( 1 ) : tail;
        ServiceMethod<?, ?> method = serviceMethods.get( name );
        if( method != null )
        {
            AngularContentService.invoke( req, resp, method );
        }
        else if( !"GET".equals( req.getMethod() ) )
        {
            resp.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
        }
        else if( !AngularContentService.serveCombinedFile( req, resp, name ) )
        {
            handleGet( req, resp, tail, param );
        }
    }

    /**
     * Answers a GET request that is neither a service method nor a combined file.
     *
     * @param req the request
     * @param resp the response
     * @param tail the request path after the module path, may be null
     * @param param the request parameters, the first value of each
     * @throws IOException if the response can't be written
     */
    public abstract void handleGet( HttpServletRequest req, HttpServletResponse resp, String tail,
                                    HashMap<String, String> param )
        throws IOException;
}
