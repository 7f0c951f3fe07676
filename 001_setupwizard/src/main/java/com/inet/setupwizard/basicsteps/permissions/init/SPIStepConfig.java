package com.inet.setupwizard.basicsteps.permissions.init;

import com.inet.annotations.JsonData;
import com.inet.setupwizard.api.StepConfiguration;

/**
 * Configuration of the {@link SPIStep}
 */
@JsonData
public class SPIStepConfig extends StepConfiguration {

    /**
     * {@code 0: null, 1: true, 2: false}
     */
    private int activateSystemPermissions = 0;

    private String masterPassword;

    /**
     * The repeated entry is only stored here; this class never checks it against masterPassword.
     */
    private String masterPassword2;

    /**
     * Stays false when the no-argument constructor is used.
     */
    private boolean haveOldMasterPassword;

    /**
     * @see StepConfiguration#StepConfiguration()
     */
    public SPIStepConfig()
    {
    }

    /**
     * @param haveOldMasterPassword the existence of an old master password
     */
    public SPIStepConfig( boolean haveOldMasterPassword )
    {
        this.haveOldMasterPassword = haveOldMasterPassword;
    }

    /**
     * Set if system permissions should be activated or not.
     * 
     * @param activateSystemPermissions may be null, true or false
     */
    public void setActivateSystemPermissions( Boolean activateSystemPermissions )
    {
        // Null, true and false are stored as 0, 1 and 2, so the field always holds one of these
        // three codes after this setter.
        this.activateSystemPermissions = activateSystemPermissions == null ? 0
                : activateSystemPermissions ? 1
                        : 2;
    }

    /**
     * Set the master password
     * 
     * @param masterPassword the password
     */
    public void setMasterPassword( String masterPassword )
    {
        this.masterPassword = masterPassword;
    }

    /**
     * Set the master password again
     * 
     * @param masterPassword2 the password (repeated)
     */
    public void setMasterPassword2( String masterPassword2 )
    {
        this.masterPassword2 = masterPassword2;
    }

    /**
     * @return whether system permission should be active. If it is to be inactive the permissions data in the backend
     *         is ignored. A value of null signals no preference.
     */
    public Boolean isActivateSystemPermissions()
    {
        // Reverses the encoding: 0 gives null, 1 gives true, and any other code, including 2,
        // gives false.
        return activateSystemPermissions == 0 ? null : activateSystemPermissions == 1;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode()
    {
        // Uses the same four fields that equals compares, so equal configurations get equal hash
        // codes; a new field must go into both methods.
        final int prime = 31;
        int result = 1;
        result = prime * result + activateSystemPermissions;
        // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
        result = prime * result + (haveOldMasterPassword ? 1231 : 1237);
        result = prime * result + ( masterPassword == null ? 0 : masterPassword.hashCode());
        result = prime * result + ( masterPassword2 == null ? 0 : masterPassword2.hashCode());
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( obj == null )
        {
            return false;
        }
        // Compares exact classes rather than instanceof, so an instance of a subclass never equals
        // an SPIStepConfig.
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        SPIStepConfig other = (SPIStepConfig)obj;
        if( activateSystemPermissions != other.activateSystemPermissions )
        {
            return false;
        }
        if( haveOldMasterPassword != other.haveOldMasterPassword )
        {
            return false;
        }
        // A null password equals only another null; otherwise the comparison is case-sensitive.
        if( masterPassword == null )
        {
            if( other.masterPassword != null )
            {
                return false;
            }
        }
        else if( !masterPassword.equals( other.masterPassword ) )
        {
            return false;
        }
        if( masterPassword2 == null )
        {
            if( other.masterPassword2 != null )
            {
                return false;
            }
        }
        else if( !masterPassword2.equals( other.masterPassword2 ) )
        {
            return false;
        }
        return true;
    }

    /**
     * @return the master password
     */
    public String getMasterPassword()
    {
        return masterPassword;
    }
    /**
     * @return the master password 2
     */
    public String getMasterPassword2()
    {
        return masterPassword2;
    }

    /**
     * @return true if we have an old master password
     */
    public boolean isHaveOldMasterPassword()
    {
        return haveOldMasterPassword;
    }

    /**
     * @param haveOldMasterPassword set true if have an old master password
     */
    public void setHaveOldMasterPassword( boolean haveOldMasterPassword )
    {
        this.haveOldMasterPassword = haveOldMasterPassword;
    }
}
