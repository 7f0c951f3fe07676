// Stand-in for the host server's API: serves the pages, files and service methods of remote GUI modules.
package com.inet.remote.gui.angular;

import com.inet.file.CombinedFileDescription;
import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Serves the content of remote GUI modules, see {@link AngularApplicationServlet} for the protocol.
 */
public class AngularContentService
{
    /**
     * The folder of the AngularJS webjar that {@link #serveLibResource} serves.
     */
    private static final String LIB_FOLDER = "META-INF/resources/webjars/angularjs/1.8.2/";

    /**
     * @param path the path of a module, e.g. "/reporterror"
     * @return the registered servlet of the module with this path, or null if there is none
     */
    public static AngularApplicationServlet findHandlerForModulePath( String path )
    {
        for( PluginServlet servlet : ServerPluginManager.getInstance().get( PluginServlet.class ) )
        {
            if( servlet instanceof AngularApplicationServlet && ((AngularApplicationServlet)servlet).getPath().equals( path ) )
            {
                return (AngularApplicationServlet)servlet;
            }
        }
        return null;
    }

    /**
     * Answers that a resource of a module was not found (404).
     *
     * @param req the request
     * @param resp the response
     * @param resource the resource that was asked for
     * @param modulePath the path of the module
     * @param error not used by this stand-in
     * @param message not used by this stand-in
     * @throws IOException if the response can't be written
     */
    public static void handleError( HttpServletRequest req, HttpServletResponse resp, String resource, String modulePath,
                                    Throwable error, String message )
        throws IOException
    {
        resp.sendError( HttpServletResponse.SC_NOT_FOUND, modulePath + ": not found: " + resource );
    }

    /**
     * Serves a file of the AngularJS webjar, e.g. "angular.min.js".
     *
     * @param req the request
     * @param resp the response
     * @param name the file name in the webjar's folder
     * @throws IOException if the response can't be written
     */
    public static void serveLibResource( HttpServletRequest req, HttpServletResponse resp, String name ) throws IOException
    {
        serveStaticContent( req, resp, AngularContentService.class.getClassLoader().getResource( LIB_FOLDER + name ), "/lib", true );
    }

    /**
     * Serves a resource with the content type of its file name; 404 if the URL is null.
     *
     * @param req the request
     * @param resp the response
     * @param url the resource, may be null
     * @param modulePath the path of the module
     * @param cacheable true to let the client cache it for an hour, false to have it asked for each time
     * @throws IOException if the resource can't be read or the response can't be written
     */
    public static void serveStaticContent( HttpServletRequest req, HttpServletResponse resp, URL url, String modulePath,
                                           boolean cacheable )
        throws IOException
    {
        if( url == null )
        {
            handleError( req, resp, req.getRequestURI(), modulePath, null, null );
            return;
        }
        String contentType = req.getServletContext().getMimeType( url.getPath() );
        resp.setContentType( contentType == null ? "application/octet-stream" : contentType );
        if( contentType != null && contentType.startsWith( "text/" ) )
        {
            resp.setCharacterEncoding( "UTF-8" );
        }
        resp.setHeader( "Cache-Control", cacheable ? "max-age=3600" : "no-cache" );
        try( InputStream in = url.openStream() )
        {
            in.transferTo( resp.getOutputStream() );
        }
    }

    /**
     * Serves the index page of a module: its UTF-8 template with these placeholders replaced: {@code ${path}} by the
     * module path (for {@code <base href="${path}/">}), {@code ${name}} by the module name, {@code ${lang}} by the
     * language tag of the locale and {@code ${scripts}} by a script tag for each JS path of the module.
     *
     * @param req the request
     * @param resp the response
     * @param locale the language of the page, null for the request's locale
     * @param module the module
     * @throws IOException if the template can't be read or the response can't be written
     */
    public static void serveTemplate( HttpServletRequest req, HttpServletResponse resp, Locale locale, ModuleMetaData module )
        throws IOException
    {
        if( module.getTemplate() == null )
        {
            handleError( req, resp, "index template", module.getPath(), null, null );
            return;
        }
        String scripts = module.getJsPaths().stream().map( js -> "<script src=\"" + module.getPath() + "/" + js + "\"></script>" )
                        .collect( Collectors.joining( "\n" ) );
        String name = module.getName() == null ? "" : module.getName();
        String page;
        try( InputStream in = module.getTemplate().openStream() )
        {
            page = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
        page = page.replace( "${path}", module.getPath() )
                        .replace( "${name}", name.replace( "&", "&amp;" ).replace( "<", "&lt;" ) )
                        .replace( "${lang}", (locale == null ? req.getLocale() : locale).toLanguageTag() )
                        .replace( "${scripts}", scripts );
        resp.setContentType( "text/html; charset=utf-8" );
        resp.setHeader( "Cache-Control", "no-cache" );
        resp.getOutputStream().write( page.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Calls a service method, see {@link AngularApplicationServlet}.
     *
     * @param req the request
     * @param resp the response
     * @param method the service method
     * @throws IOException if the method fails or the response can't be written
     */
    @SuppressWarnings( "unchecked" )
    static <P> void invoke( HttpServletRequest req, HttpServletResponse resp, ServiceMethod<P, ?> method ) throws IOException
    {
        Class<?> requestClass = method.getRequestClass();
        Object data = null;
        if( requestClass != Void.class )
        {
            String body = new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
            data = body.isBlank() ? null : new Json().fromJson( body, requestClass );
        }
        Object result = method.invoke( req, resp, (P)data );
        if( method.getMethodType() == 1 )
        {
            resp.setContentType( "application/json; charset=utf-8" );
            resp.getOutputStream().write( new Json().toJson( result ).getBytes( StandardCharsets.UTF_8 ) );
        }
    }

    /**
     * Serves the combined file of this name that is registered for "remotegui": its parts in ascending priority.
     *
     * @param req the request
     * @param resp the response
     * @param name the file name
     * @return false if no such file is registered
     * @throws IOException if the response can't be written
     */
    static boolean serveCombinedFile( HttpServletRequest req, HttpServletResponse resp, String name ) throws IOException
    {
        List<CombinedFileDescription> parts = ServerPluginManager.getInstance().get( CombinedFileDescription.class ).stream()
                        .filter( part -> "remotegui".equals( part.getPluginId() ) && part.getName().equals( name ) )
                        .sorted( Comparator.comparingInt( CombinedFileDescription::getPriority ) ).collect( Collectors.toList() );
        if( parts.isEmpty() )
        {
            return false;
        }
        resp.setContentType( parts.get( 0 ).getFile().getContentType() );
        for( CombinedFileDescription part : parts )
        {
            part.getFile().write( resp.getOutputStream(), req.getLocale() );
        }
        return true;
    }
}
