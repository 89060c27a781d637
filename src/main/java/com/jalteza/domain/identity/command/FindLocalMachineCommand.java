/*
 * Returns the local machine object from the identity manager's getLocalMachine after the usual
 * canExecute state check, and changes nothing itself.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

public class FindLocalMachineCommand
    extends IdentityCommandImpl
{
    
    public FindLocalMachineCommand( Context context )
    {
        super( context );
    }

    @Override
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        return getIdentityManager().getLocalMachine();
    }
}
