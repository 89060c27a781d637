/*
 * Refreshes the local identity through the identity manager and returns, as a Boolean, whether it
 * was refreshed. After a commit or an abort, the post-state hooks call the superclass hook first
 * and then refetchLocalIdentity, so the manager reloads the local identity either way.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

public class RefreshLocalIdentityCommand
    extends IdentityCommandImpl
{
    public RefreshLocalIdentityCommand( Context context )
    {
        super( context );
    }
    
    
    @Override
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        // The manager's boolean is boxed on the next line because execute must return an Object.
        boolean isRefreshed = getIdentityManager().refreshLocalIdentity();
        return new Boolean( isRefreshed );
    }
    
    
    @Override
    protected void doPostCommittedState( Object commandResult )
        throws ApplicationException
    {
        super.doPostCommittedState( commandResult );
        getIdentityManager().refetchLocalIdentity();
    }
    
    @Override
    protected void doPostAbortedState( Throwable throwable )
        throws ApplicationException
    {
        super.doPostAbortedState( throwable );
        getIdentityManager().refetchLocalIdentity();
    }
    
}
