/*
 * Fetches the machines known to the identity manager and returns the manager's result directly as
 * the command result.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

public class FindMachinesCommand
    extends IdentityCommandImpl
{
    public FindMachinesCommand ( Context context )
    {
        super( context );
    }
    
    
    @Override
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        return getIdentityManager().findMachines();
    }
    
}
