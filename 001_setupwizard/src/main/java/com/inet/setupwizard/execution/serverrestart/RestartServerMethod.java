package com.inet.setupwizard.execution.serverrestart;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;
import com.inet.setupwizard.servicemethods.UUIDRequestData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Restart the server
 */
public class RestartServerMethod extends ServiceMethod<UUIDRequestData, ServerRestartResponse>
{
    /**
     * Never null; the constructor rejects null.
     */
    private ServerRestarter restarter;

    /**
     * Every performRestart call uses this to localize messages and save the current chain state.
     */
    private ExecutionChainCtrl chainCtrl;

    /**
     * @param restarter
     *            {@link ServerRestarter}, must not be null
     * @param chainCtrl
     */
    public RestartServerMethod( ServerRestarter restarter, ExecutionChainCtrl chainCtrl )
    {
        if( restarter == null )
        {
            throw new IllegalArgumentException( "server restarter must not be null" );
        }
        this.restarter = restarter;
        this.chainCtrl = chainCtrl;
    }

    /**
     * Attempt to restart the server.
     *
     * @param request
     *            the http request
     * @param response
     *            the http response
     * @param data
     *            the request data
     * @return a response object describing the way the client should perform the restart
     * @throws IOException
     */
    public ServerRestartResponse performRestart( HttpServletRequest request, HttpServletResponse response, UUIDRequestData data )
                                                                                                                                  throws IOException
    {
        // localize the post execution messages, we are done executing things
        chainCtrl.getCURRENT().getPostExecutionInfos().localize();

        // save the current state
        chainCtrl.getCURRENT().save();

        // if no restart is required, send back a general negative response
        if( !restarter.isRestartRequired() )
        {
            // Both ports -1 means no restart follows. The messages were already localized and
            // saved above, so that happens whatever branch is taken.
            return new ServerRestartResponse( -1, -1 );
        }

        // if a restart is required, but it cannot be performed automatically we send the code -77
        if( !restarter.canRestart() )
        {
            // -77 sits in the HTTP port field so the client can tell "restart needed but manual"
            // apart from "no restart" (-1).
            return new ServerRestartResponse( -77, -1 );
        }

        // send the ports the server will listen on after the restart
        return new ServerRestartResponse( restarter.getServerPort(), restarter.getServerPortHttps() );
    }

    @Override
    public String getMethodName()
    {
        return "restartServer";
    }


    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public ServerRestartResponse invoke( HttpServletRequest request, HttpServletResponse response, UUIDRequestData data ) throws IOException
    {
        return performRestart( request, response, data );
    }
}
