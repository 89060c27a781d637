/*
 * Asks the identity manager whether the local machine is confirmed and always yields a Boolean. A
 * machine that is not confirmed, a machine that is not found and an invalid signature each count
 * as a plain false. A communication failure is logged, and the result is also false because
 * isConfirmed keeps its starting value.
 */
package com.jalteza.domain.identity.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.exception.ServiceCommunicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.network.remotable.exception.AuthenticationInvalidSignatureException;
import com.jalteza.infrastructure.network.remotable.exception.AuthenticationMachineNotConfirmedException;
import com.jalteza.infrastructure.network.remotable.exception.MachineNotFoundException;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

public class IsLocalMachineConfirmedCommand
    extends IdentityCommandImpl
{
    private static final Logger logger = 
        Logger.getLogger( IsLocalMachineConfirmedCommand.class );
    
    public IsLocalMachineConfirmedCommand( Context context )
    {
        super( context );
    }
    
    
    @Override
    public Object execute( )
        throws ApplicationException
    {
        Verify.state( canExecute() );
        // Starts false, so a swallowed ServiceCommunicationException falls through to the final
        // return as false.
        boolean isConfirmed = false;
        try
        {
            isConfirmed = getIdentityManager().isLocalMachineConfirmed();
        }
        catch ( AuthenticationMachineNotConfirmedException ex )
        {
            // Each of these three exceptions ends the command at once with Boolean.FALSE instead
            // of propagating to the caller.
            return Boolean.FALSE;
        }
        catch ( MachineNotFoundException ex )
        {
            return Boolean.FALSE;
        }
        catch ( AuthenticationInvalidSignatureException ex )
        {
            return Boolean.FALSE;
        }
        catch ( ServiceCommunicationException ex )
        {
            // Logged only at debug level, so the false returned afterwards looks the same as a
            // real negative answer from the manager.
            logger.debug ( new StringBuffer()
                .append( "Failed to execute: " )
                .append( this )
                .toString() );
        }
        return new Boolean( isConfirmed );
        
    }
    
}
