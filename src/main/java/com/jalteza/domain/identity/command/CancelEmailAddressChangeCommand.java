/*
 * Identity command whose execute returns null and makes no call on the identity manager or any
 * other service, so running it changes no state.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

public class CancelEmailAddressChangeCommand
    extends IdentityCommandImpl
{
    
    /**
     * The context goes to IdentityCommandImpl, which would use it to look up the identity manager.
     */
    public CancelEmailAddressChangeCommand( Context context )
    {
        super( context );
    }
    
    
    @Override
    public Object execute( )
        throws ApplicationException
    {
        // Only checks the command state; no further action is taken.
        Verify.state( canExecute() );
        return null;
    }
    
}
