/*
 * Updates a client machine with a new alias through the identity manager and returns the manager's
 * result.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

public class UpdateClientMachineCommand
    extends IdentityCommandImpl
{
    /**
     * Set only in the constructor and passed unchanged to updateClientMachine.
     */
    private String alias;

    public UpdateClientMachineCommand ( Context context, String alias )
    {
        super( context );
        this.alias = alias;
    }
    
    
    @Override
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        return getIdentityManager().updateClientMachine( alias );
    }
    
}
