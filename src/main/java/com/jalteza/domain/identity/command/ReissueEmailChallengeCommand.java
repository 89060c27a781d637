/*
 * Asks the identity manager to reissue the email challenge; the command returns null whatever that
 * call does.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

public class ReissueEmailChallengeCommand
    extends IdentityCommandImpl
{

    public ReissueEmailChallengeCommand ( Context context )
    {
        super( context );
    }
    
    
    @Override
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        getIdentityManager().reissueEmailChallenge();
        return null;
    }
    
}
