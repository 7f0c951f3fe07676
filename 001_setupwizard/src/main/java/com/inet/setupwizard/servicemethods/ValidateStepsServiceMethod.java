package com.inet.setupwizard.servicemethods;

import com.inet.setupwizard.SetupStepProcessor;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Expects a {@link NextStepRequestData}. Calls {@link SetupStepProcessor#processStep} and sends the result back
 * as {@link StepResponse} to the client.
 *
 */
public class ValidateStepsServiceMethod extends UUIDValidatingServiceMethod<NextStepRequestData, StepResponse>
{

    private SetupStepProcessor validator;

    /**
     * @param validator must not be {@code null}.
     * @param ctrl contains the {@link ExecutionChain}
     */
    public ValidateStepsServiceMethod( SetupStepProcessor validator, ExecutionChainCtrl ctrl )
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
    public StepResponse processRequest( HttpServletRequest request, HttpServletResponse response,
                                        NextStepRequestData requestData )
        throws IOException
    {
        // An IllegalArgumentException from StepKey propagates unchanged here, unlike in
        // StepTemplateServiceMethod.
        StepKey currentStepKey = new StepKey( requestData.getCurrentStepKey() );
        // Later steps are updated relative to the current step, using the client's storage.
        return validator.processStep( currentStepKey, requestData.getStorage() );
    }

    @Override
    public String getMethodName()
    {
        return "validateSteps";
    }

    public short getMethodType()
    {
        return 1;
    }

}
