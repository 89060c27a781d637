/*
 * Looks up an identity by email address through the identity manager and returns the manager's
 * result as is, without checking or altering the address.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

public class FindIdentityByEmailAddressCommand
    extends IdentityCommandImpl
{
    /**
     * Stored as given, null included; findIdentityByEmail receives exactly this value.
     */
    private final String email;
    
    public FindIdentityByEmailAddressCommand( Context context, String email )
    {
        super( context );
        this.email = email;
    }

    @Override
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        return getIdentityManager().findIdentityByEmail( email );
    }

}
