package com.inet.setupwizard.servicemethods;

import com.inet.setupwizard.SetupStepProcessor;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Expects a {@link NextStepRequestData}. Calls {@link SetupStepProcessor#validateAllSteps} and sends the result back
 * as {@link ValidateAllStepsResponse} to the client.
 *
 */
public class ValidateAllStepsServiceMethod extends UUIDValidatingServiceMethod<NextStepRequestData, ValidateAllStepsResponse>
{

    private SetupStepProcessor validator;

    /**
     * @param validator must not be {@code null}.
     * @param ctrl contains the {@link ExecutionChain}
     */
    public ValidateAllStepsServiceMethod( SetupStepProcessor validator, ExecutionChainCtrl ctrl )
    {
        super( ctrl );
        // Checked at construction so a missing validator fails before any request.
        if( validator == null )
        {
            throw new IllegalArgumentException( "validator must not be null" );
        }
        this.validator = validator;
    }

    @Override
    public ValidateAllStepsResponse processRequest( HttpServletRequest request, HttpServletResponse response,
                                                    NextStepRequestData requestData )
        throws IOException
    {
        // Only reached for authorized requests. The client storage goes to validateAllSteps as
        // sent, and its result is returned unchanged.
        return validator.validateAllSteps( requestData.getStorage() );
    }

    @Override
    public String getMethodName()
    {
        return "validateAll";
    }

    public short getMethodType()
    {
        return 1;
    }

}
