package com.inet.setupwizard.servicemethods;

import com.inet.setupwizard.SetupStepValidator;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Validate and process a step
 */
public class ValidateStepsMethod extends SetupServiceMethod
{

    /**
     * Never null; the constructor rejects null.
     */
    private SetupStepValidator validator;

    /**
     * @param validator
     *            {@link SetupStepValidator} instance, must not be null
     * @param chainCtrl
     *            the {@link ExecutionChainCtrl}
     */
    public ValidateStepsMethod( SetupStepValidator validator, ExecutionChainCtrl chainCtrl )
    {
        super( chainCtrl );
        if( validator == null )
        {
            throw new IllegalArgumentException( "validator must not be null" );
        }
        this.validator = validator;
    }

    /**
     * validate a step
     *
     * @param httpRequest
     *            the http request
     * @param httpResponse
     *            the http response
     * @param requestData
     *            the request data
     * @return a step response, never null
     * @throws IOException
     */
    public StepResponse validateStep( HttpServletRequest httpRequest, HttpServletResponse httpResponse,
                                      NextStepRequestData requestData ) throws IOException
    {
        // Only the step named by the client's current step key is processed, using the
        // client-supplied storage.
        StepKey stepKey = new StepKey( requestData.getCurrentStepKey() );
        return validator.processStep( stepKey, requestData.getStorage() );
    }

    @Override
    public String getMethodName()
    {
        return "validateSteps";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public Object handle( HttpServletRequest httpRequest, HttpServletResponse httpResponse,
                          UUIDRequestData requestData ) throws IOException
    {
        // The cast throws ClassCastException unless the payload is a NextStepRequestData.
        return validateStep( httpRequest, httpResponse, (NextStepRequestData)requestData );
    }

}
