/*
 * Sets the local machine's alias through the identity manager and returns the manager's result;
 * unlike the local identity update, it adds no refetch after commit or abort.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

public class UpdateLocalMachineCommand
    extends IdentityCommandImpl
{
    /**
     * Kept as given, null included, for updateLocalMachine.
     */
    private String alias;

    public UpdateLocalMachineCommand ( Context context, String alias )
    {
        super( context );
        this.alias = alias;
    }
    
    
    @Override
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        return getIdentityManager().updateLocalMachine( alias );
    }
    
}
