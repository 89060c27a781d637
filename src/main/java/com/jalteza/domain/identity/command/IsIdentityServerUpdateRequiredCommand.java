/*
 * Asks the identity manager whether the server needs an update for a given list of identities, and
 * returns the manager's answer unchanged.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import java.util.List;

public class IsIdentityServerUpdateRequiredCommand
    extends IdentityCommandImpl
{
    /**
     * A raw List held by reference, not copied, so changes the caller makes before execute runs
     * are seen.
     */
    private List identities;
    
    public IsIdentityServerUpdateRequiredCommand ( 
            Context context, 
            List identities )
    {
        super( context );
        this.identities = identities;
    }

    @Override
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        return getIdentityManager().isIdentityServerUpdateRequired( identities );
    }

}
