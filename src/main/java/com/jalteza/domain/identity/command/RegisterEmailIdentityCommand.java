/*
 * Registers an identity for the given email address through the identity manager and returns the
 * manager's result unchanged.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

public class RegisterEmailIdentityCommand
    extends IdentityCommandImpl
{
    /**
     * Package-visible and set once; passed as is, null included, to registerEmailIdentity.
     */
    final String email;

    public RegisterEmailIdentityCommand ( Context context, String email )
    {
        super( context );
        this.email = email;
    }
    
    
    @Override
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        return getIdentityManager().registerEmailIdentity( email );
    }
    
}
