/*
 * Base class for the identity commands. It keeps the Context given to CommandImpl and fetches the
 * IdentityManager service from it lazily, the first time a subclass asks.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.command.CommandImpl;

public abstract class IdentityCommandImpl
    extends CommandImpl
{
    /**
     * Cached after the first lookup and stays null until getIdentityManager is called.
     */
    private IdentityManager manager;

    public IdentityCommandImpl ( Context context )
    {
        super( context );
    }
    
    
    protected IdentityManager getIdentityManager( )
    {
        if ( manager == null )
        {
            // A service of another type would fail this cast with a ClassCastException.
            manager = (IdentityManager)context.getService( 
                    IdentityManager.class );
        }
        return manager;
    }

}
