/*
 * Web service method "restartServer" that first localizes and saves the chain's post-execution
 * infos and then answers with port numbers. It returns -1 and -1 when no restart is required, -77
 * and -1 when a restart is required but the restarter cannot perform it, and the restarter's HTTP
 * and SSL ports otherwise.
 */
package com.inet.setupwizard.execution.serverrestart;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;
import com.inet.setupwizard.servicemethods.UUIDRequestData;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service method that reports whether a restart is required and on which ports the server will be available.
 */
public class ServerRestartMethod extends ServiceMethod<UUIDRequestData, ServerRestartResponse>
{

    private ServerRestarter serverRestarter;
    private ExecutionChainCtrl chainCtrl;

    public ServerRestartMethod( ServerRestarter serverRestarter, ExecutionChainCtrl chainCtrl )
    {
        // Only the restarter is checked; a null chainCtrl fails later, inside restart.
        if(serverRestarter == null) {
            throw new IllegalArgumentException("server restarter must not be null");
        }
        this.serverRestarter = serverRestarter;
        this.chainCtrl = chainCtrl;
    }

    public ServerRestartResponse restart( HttpServletRequest request, HttpServletResponse response, UUIDRequestData data ) throws IOException
    {
        // The infos are localized and persisted before any restart decision, so they are stored
        // whichever response follows.
        chainCtrl.getCURRENT().getPostExecutionInfos().localize();
        chainCtrl.getCURRENT().save();

        if(!serverRestarter.isRestartRequired()){
            return new ServerRestartResponse( -1 , -1 );
        }

        if(!serverRestarter.canRestart()){
            return new ServerRestartResponse( -77, -1 );
        }

        return new ServerRestartResponse( this.serverRestarter.getPort(), this.serverRestarter.getSslPort());
    }

    @Override
    public String getMethodName()
    {
        return "restartServer";
    }

    public short getMethodType()
    {
        return 1;
    }

    public Object invoke( HttpServletRequest request, HttpServletResponse response, Object o ) throws IOException
    {
        // The request payload must be a UUIDRequestData; any other type makes the cast throw
        // ClassCastException.
        return restart( request, response, (UUIDRequestData)o );
    }
}
