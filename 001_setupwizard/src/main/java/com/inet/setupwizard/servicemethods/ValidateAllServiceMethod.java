package com.inet.setupwizard.servicemethods;

import com.inet.setupwizard.StepValidator;
import com.inet.setupwizard.execution.chain.ExecutionChainCtrl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A {@link ServiceMethod} which validates all steps using the given {@link StepValidator}
 *
 */
public class ValidateAllServiceMethod extends AuthorizedServiceMethod<NextStepRequestData, ValidateAllStepsResponse>
{

    private StepValidator validator;

    /**
     * Creates a new instance.
     *
     * @param validator a {@link StepValidator} for validating step configurations.
     * @param chainCtrl a {@link ExecutionChainCtrl} for the current execution
     * @throws IllegalArgumentException if any of your arguments is null
     */
    public ValidateAllServiceMethod( StepValidator validator, ExecutionChainCtrl chainCtrl )
    {
        super( chainCtrl );
        // super runs first, as Java requires, so the validator check follows it.
        if( validator == null )
        {
            throw new IllegalArgumentException( "validator must not be null" );
        }

        this.validator = validator;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ValidateAllStepsResponse execute( HttpServletRequest req, HttpServletResponse res, NextStepRequestData input ) throws IOException
    {
        // Reached only through the inherited handle, after the UUID check. The storage from the
        // request is passed on unchanged.
        return validator.validateAll( input.getStorage() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "validateAll";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        // Type 1, like the other methods that return response objects.
        return 1;
    }

}
