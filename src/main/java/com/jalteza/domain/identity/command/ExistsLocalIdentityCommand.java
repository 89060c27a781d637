/*
 * Reports whether a local identity exists by wrapping the identity manager's boolean answer in a
 * Boolean, since execute must return an Object.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

public class ExistsLocalIdentityCommand
    extends IdentityCommandImpl
{

    public ExistsLocalIdentityCommand ( Context context )
    {
        super( context );
    }
    
    
    @Override
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        // new Boolean makes a fresh object on each call, so compare results with equals or
        // booleanValue, not ==.
        return new Boolean( getIdentityManager().existsLocalIdentity() );
    }

}
