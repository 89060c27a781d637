/*
 * Creates the local machine record through the identity manager, optionally with a label, and
 * returns whatever the manager produces.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

public class CreateLocalMachineCommand
    extends IdentityCommandImpl
{
    /**
     * Package-visible, fixed at construction and passed unchanged to createLocalMachine.
     */
    final String label;
    public CreateLocalMachineCommand ( Context context )
    {
        // Delegates with a null label, so the manager receives null when no label is given.
        this( context, null );
    }
    
    public CreateLocalMachineCommand ( Context context, String label )
    {
        super( context );
        this.label = label;
    }
    
    
    @Override
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        return getIdentityManager().createLocalMachine( label );
    }
}
