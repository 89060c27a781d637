/*
 * Updates the local identity's email, license key, display name and short name through the
 * identity manager. Whether the command commits or aborts, it then has the manager refetch the
 * local identity so that the cached copy reflects the outcome.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

public class UpdateLocalIdentityCommand
    extends IdentityCommandImpl
{
    private final String email;
    private final String licenseKey;
    private final String displayName;
    private final String shortName;
    
    public UpdateLocalIdentityCommand ( 
        Context context, 
        String licenseKey )
    {
        // Form for the license key alone: email, display name and short name are passed as null,
        // and updateLocalIdentity decides how null fields are treated.
        this( context, null, licenseKey, null, null );
    }
    
    public UpdateLocalIdentityCommand ( 
        Context context, 
        String email, 
        String licenseKey,
        String displayName,
        String shortName )
    {
        super( context );
        this.email = email;
        this.licenseKey = licenseKey;
        this.displayName = displayName;
        this.shortName = shortName;
    }
    
    
    @Override
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        // The order is email, licenseKey, displayName, shortName, and all four are Strings, so
        // swapping two of them would still compile.
        return getIdentityManager().updateLocalIdentity( 
            email, licenseKey, displayName, shortName );
    }
    
    @Override
    protected void doPostCommittedState( Object commandResult )
        throws ApplicationException
    {
        super.doPostCommittedState( commandResult );
        // Runs after the superclass hook, so the manager reloads the local identity once the
        // update has committed.
        getIdentityManager().refetchLocalIdentity();
    }
    
    @Override
    protected void doPostAbortedState( Throwable throwable )
        throws ApplicationException
    {
        super.doPostAbortedState( throwable );
        // The same refetch on abort keeps the manager's local identity in step even when the
        // update did not commit.
        getIdentityManager().refetchLocalIdentity();
    }
    
}
