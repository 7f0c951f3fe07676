package com.inet.setupwizard.servicemethods;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;
import com.inet.shared.utils.ProductionEnvironmentCheck;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * REST call base class. Calls your implementation from processRequest if the provided UUID was valid. Else HTTP 403.
 * 
 * @param <INPUT> needs to be (or extend) UUIDRequestData and will be passed with the server uuid check result to
 *            processRequest
 * @param <OUTPUT> is returned by processRequest and handleRequest.
 */
public abstract class UUIDValidatingServiceMethod<INPUT extends UUIDRequestData, OUTPUT> extends ServiceMethod<INPUT, OUTPUT>
{

    /**
     * Supplies the set of currently valid UUIDs and is available to subclasses for other chain
     * access.
     */
    protected final ExecutionChainCtrl chainCtrl;

    /**
     * @param chainCtrl the manager that holds the UUIDs that are valid.
     */
    public UUIDValidatingServiceMethod( ExecutionChainCtrl chainCtrl )
    {
        this.chainCtrl = chainCtrl;
    }

    /**
     * Is called when this REST- call is executed. Calls {@link #processRequest} if the provided UUID was valid. Else
     * it returns HTTP 403 - forbidden.
     *
     * @param request the {@link HttpServletRequest}.
     * @param response the {@link HttpServletResponse}.
     * @param requestData the {@link UUIDRequestData}.
     * @return the result of processRequest.
     * @throws IOException should be thrown by processRequest.
     */
    public OUTPUT handleRequest( HttpServletRequest request, HttpServletResponse response, INPUT requestData )
        throws IOException
    {
        // Unauthorized calls never reach processRequest. They get a 403 and a null result.
        if( isAuthorized( requestData ) )
        {
            return processRequest( request, response, requestData );
        }
        SetupLogger.LOGGER.warn( "Unauthorized access to " + getMethodName() );
        response.setStatus( HttpServletResponse.SC_FORBIDDEN );
        return null;
    }

    /**
     * @param requestData the {@link UUIDRequestData}
     * @return true if the request is authorized
     * @throws IOException if cannot load server uuid
     */
    protected final boolean isAuthorized( INPUT requestData )
        throws IOException
    {
        // Outside production every request passes, even without a UUID. In production the client
        // UUID must be in the set the chain controller returns, fetched again on each call.
        return !ProductionEnvironmentCheck.inProduction()
                        || chainCtrl.getCurrentlyValidUUIDs().contains( requestData.getUuid() );
    }

    /**
     * Processes the given request data of an authorized request.
     * 
     * @param request from client
     * @param response to client
     * @param requestData from client
     * @return the result
     * @throws IOException if needed.
     */
    public abstract OUTPUT processRequest( HttpServletRequest request, HttpServletResponse response, INPUT requestData )
        throws IOException;

    @Override
    public OUTPUT invoke( HttpServletRequest request, HttpServletResponse response, INPUT data )
        throws IOException
    {
        // Every request enters through handleRequest, so a subclass overrides that method to
        // change the authorization flow.
        return handleRequest( request, response, data );
    }

}
