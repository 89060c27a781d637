/*
 * Asks the shared identity manager to cancel an identity registration. A communication failure
 * with the service is not fatal: it is logged and the command still returns null.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.ServiceCommunicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

public class CancelRegisterIdentityCommand
    extends IdentityCommandImpl
{
    private static final Logger logger = 
        Logger.getLogger ( CancelRegisterIdentityCommand.class );

    public CancelRegisterIdentityCommand( Context context )
    {
        super( context );
    }
    
    
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        try
        {
            // Runs only after the canExecute check above.
            getIdentityManager().cancelRegisterIdentity();
        }
        catch (ServiceCommunicationException ex)
        {
            // The ServiceCommunicationException is swallowed and logged only at debug level, so
            // callers get null whether or not the cancel reached the service.
            logger.debug ( new StringBuffer()
                .append( "Failed to execute: " )
                .append( this )
                .toString() );
        }
        return null;
    }
    
}
