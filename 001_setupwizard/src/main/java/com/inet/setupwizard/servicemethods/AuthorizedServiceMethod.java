package com.inet.setupwizard.servicemethods;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;
import com.inet.shared.utils.ProductionEnvironmentCheck;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Checks the provided UUID before executing the servicemethod.
 * 
 * @param <INPUT> Class of the input object.
 * @param <OUTPUT> Class of the output object.
 *
 */
public abstract class AuthorizedServiceMethod<INPUT extends UUIDRequestData, OUTPUT> extends ServiceMethod<INPUT, OUTPUT>
{
    protected final ExecutionChainCtrl chainCtrl;
    
    /**
     * Creates a new instance.
     * 
     * @param chainCtrl a {@link ExecutionChainCtrl} for the current execution
     */
    public AuthorizedServiceMethod(ExecutionChainCtrl chainCtrl){
        this.chainCtrl = chainCtrl;
    }
    
    /**
     * Checks the provided UUID.
     * <p>
     * Without a valid UUID this method will set the response code to 403 FORBIDDEN and output a warning in the log.
     * 
     * @param req the {@link HttpServletRequest} for this call
     * @param res the {@link HttpServletResponse} for this call
     * @param input an {@link UUIDRequestData} instance holding the provided UUID
     * @return the output if the UUID is valid or null if the UUID is not authorized.
     * @throws IOException if writing fails.
     */
    public OUTPUT handle( HttpServletRequest req, HttpServletResponse res, INPUT input ) throws IOException
    {
        // execute runs only for an authorized UUID. Otherwise the status is 403 and null is
        // returned.
        if( isAuthorized( input ))
        {
            return execute( req, res, input );
        }
        else
        {
            SetupLogger.LOGGER.warn("Unauthorized access to " + getMethodName() );
            res.setStatus( HttpServletResponse.SC_FORBIDDEN );
            return null;
        }
    }
    
    /**
     * Final, so every subclass that calls it gets the same check.
     */
    protected final boolean isAuthorized( INPUT input ) throws IOException
    {
        // The production check comes first, so outside production getCURRENT is never queried.
        if(!ProductionEnvironmentCheck.inProduction())
        {
            return true; // Outside of production every UUID is accepted
        }
        
        List<String> validUUIDs = chainCtrl.getCURRENT().getUuids();
        // Exact, case-sensitive string match against the UUIDs of the current execution. A null
        // UUID passes only if the list contains null.
        return validUUIDs.contains( input.getUuid() );
    }
    
    public abstract OUTPUT execute( HttpServletRequest req, HttpServletResponse res, INPUT input ) throws IOException;

    /**
     * {@inheritDoc}
     */
    @Override
    public OUTPUT invoke( HttpServletRequest req, HttpServletResponse res, INPUT input ) throws IOException
    {
        // invoke always routes through handle, so subclasses that implement only execute get the
        // UUID check.
        return handle( req, res, input );
    }
}
