/*
 * Rejects a pending email challenge through the identity manager and returns null. It passes a
 * flag telling the manager whether the challenge is for an email address change.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

public class RejectEmailChallengeCommand
    extends IdentityCommandImpl
{
    /**
     * Copied from the constructor argument isEmailChangeChallenge; both names refer to the same
     * flag.
     */
    final boolean isEmailAddressChangeChallenge;

    public RejectEmailChallengeCommand ( 
        Context context, 
        boolean isEmailChangeChallenge )
    {
        super( context );
        this.isEmailAddressChangeChallenge = isEmailChangeChallenge;
    }
    
    
    @Override
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        getIdentityManager().rejectEmailChallenge( 
                isEmailAddressChangeChallenge );
        return null;
    }
    
}
