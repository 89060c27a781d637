/*
 * Refreshes a list of identities through the identity manager. Whether the command commits or
 * aborts, it then has the manager refetch the local identity. A communication failure is logged
 * and becomes an empty list, so that path still returns a list.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.ServiceCommunicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class RefreshIdentitiesCommand
    extends IdentityCommandImpl
{
    private static final Logger logger =
        Logger.getLogger( RefreshIdentitiesCommand.class );
    
    /**
     * A raw List held by reference and passed unchanged to refreshIdentities.
     */
    private List ids;
    
    public RefreshIdentitiesCommand( Context context, List ids )
    {
        super( context );
        this.ids = ids;
    }
    
    
    @Override
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        try
        {
            return getIdentityManager().refreshIdentities( ids );
        }
        catch ( ServiceCommunicationException ex )
        {
            logger.debug ( new StringBuffer()
                .append( "Failed to execute: " )
                .append( this )
                .toString() );
        }
        // Reached only after a ServiceCommunicationException; a new, empty ArrayList is returned
        // in place of refreshed results.
        return new ArrayList<>();
    }
    
    @Override
    protected void doPostCommittedState( Object commandResult )
        throws ApplicationException
    {
        super.doPostCommittedState( commandResult );
        // Runs after the superclass hook, so the local identity is reloaded after a commit.
        getIdentityManager().refetchLocalIdentity();
    }
    
    @Override
    protected void doPostAbortedState( Throwable throwable )
        throws ApplicationException
    {
        super.doPostAbortedState( throwable );
        // The same refetch on abort, so the manager reloads the local identity even when the
        // command did not commit.
        getIdentityManager().refetchLocalIdentity();
    }
    
}
