/*
 * Registers the local identity with an email address and a license key through the identity
 * manager, and returns whatever that call returns.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

public class RegisterLocalIdentityCommand
    extends IdentityCommandImpl
{
    final String email;
    final String licenseKey;
    
    public RegisterLocalIdentityCommand ( 
        Context context, 
        String email, 
        String licenseKey )
    {
        super( context );
        this.email = email;
        this.licenseKey = licenseKey;
    }
    
    
    @Override
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        // The arguments go in the order email, then license key; either may be null, since the
        // constructor does not check them.
        return getIdentityManager().registerLocalIdentity( email, licenseKey );
    }

}
