/*
 * Answers the validateAll service call by passing the storage from the request to the
 * SetupStepValidator and returning its result for all steps.
 */
package com.inet.setupwizard.servicemethods;

import com.inet.setupwizard.SetupStepValidator;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Validates all steps of the wizard and returns the result.
 */
public class ValidateAllMethod extends SetupServiceMethod<NextStepRequestData, ValidateAllStepsResponse>
{

    private SetupStepValidator validator;

    /**
     * @param validator
     *            {@link SetupStepValidator} instance, must not be null
     * @param chainCtrl
     *            the {@link ExecutionChainCtrl}
     */
    public ValidateAllMethod( SetupStepValidator validator, ExecutionChainCtrl chainCtrl )
    {
        super( chainCtrl );
        // Checked after the superclass constructor has already received chainCtrl, so a null
        // validator makes construction fail with IllegalArgumentException instead of failing later
        // in handle.
        if( validator == null )
        {
            throw new IllegalArgumentException( "validator must not be null" );
        }
        this.validator = validator;
    }

    @Override
    public ValidateAllStepsResponse handle( HttpServletRequest httpRequest, HttpServletResponse httpResponse,
                                            NextStepRequestData requestData ) throws IOException
    {
        // Does no validation of its own; requestData must be non-null, because getStorage is
        // called on it directly.
        return validator.validateAllSteps( requestData.getStorage() );
    }

    @Override
    public String getMethodName()
    {
        return "validateAll";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

}
