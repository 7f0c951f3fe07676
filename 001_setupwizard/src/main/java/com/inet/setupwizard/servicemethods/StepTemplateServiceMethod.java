package com.inet.setupwizard.servicemethods;

import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;

/**
 * Serves the template files (index.html) of wizard pages as resources depending on given step key.
 *
 */
public class StepTemplateServiceMethod extends ServiceMethod<Void, Void>
{

    private StepsRepository repository;

    /**
     * Creates a {@link StepTemplateServiceMethod} with the given {@link StepsRepository} to get specific steps, call
     * their resourceURL with index.html and serve the result.
     *
     * @param repository must not be {@code null}.
     */
    public StepTemplateServiceMethod( StepsRepository repository )
    {
        // Checked eagerly so a missing repository fails at construction, not on the first request.
        if( repository == null )
        {
            throw new IllegalArgumentException( "repository must not be null" );
        }
        this.repository = repository;
    }

    /**
     * Calls serveStaticContent for given step key. If the given step key is invalid or not found in
     * {@link StepsRepository}, then an IOException is thrown. If the step has no template, HTTP 404 is set.
     *
     * @param request with parameters key
     * @param response see {@link AngularContentService#serveStaticContent}
     * @param object of type null (GET)
     * @return null (GET)
     * @throws IOException
     */
    public Void serveTemplate( HttpServletRequest request, HttpServletResponse response, Void object )
        throws IOException
    {
        StepKey stepKey;
        try
        {
            // A key rejected by StepKey reaches the caller as an IOException, like an unknown key
            // below.
            stepKey = new StepKey( request.getParameter( "key" ) );
        }
        catch( IllegalArgumentException e )
        {
            throw new IOException( e );
        }
        // An unknown key is an error rather than a 404, unlike a known step without a template.
        if( !repository.containsStep( stepKey ) )
        {
            throw new IOException( "handleGet: INVALID STEP KEY:" + stepKey );
        }
        // The template is always the step's index.html resource. A null URL means the step has no
        // page.
        URL indexUrl = repository.getStep( stepKey ).resourceURL( "index.html" );
        if( indexUrl != null )
        {
            AngularContentService.serveStaticContent( request, response, indexUrl, "/setup", false );
        }
        else
        {
            SetupLogger.LOGGER.error( String.format( "Step %s has no template!", stepKey.toString() ) );
            // A missing template is logged and answered with 404 instead of throwing.
            response.setStatus( HttpServletResponse.SC_NOT_FOUND );
        }
        return null;
    }

    @Override
    public String getMethodName()
    {
        return "getStepTemplate";
    }

    public short getMethodType()
    {
        return 2;
    }

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, Void object ) throws IOException
    {
        return serveTemplate( request, response, object );
    }

}
