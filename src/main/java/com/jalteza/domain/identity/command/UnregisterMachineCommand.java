/*
 * Unregisters the machine through the identity manager and returns the manager's boolean outcome
 * boxed as a Boolean, since execute must return an Object.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

public class UnregisterMachineCommand
    extends IdentityCommandImpl
{
    public UnregisterMachineCommand ( Context context )
    {
        super( context );
    }
    
    
    @Override
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        return new Boolean( getIdentityManager().unregisterMachine() );
    }
    
}
