/*
 * Looks up one identity by its Identifier through the identity manager and hands back the
 * manager's result unchanged.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

public class FindIdentityCommand
    extends IdentityCommandImpl
{
    /**
     * Fixed at construction and passed to findIdentity as is; no null check is made here.
     */
    final Identifier id;

    public FindIdentityCommand ( Context context, Identifier id )
    {
        super( context );
        this.id = id;
    }

    @Override
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        return getIdentityManager().findIdentity( id );
    }
}
