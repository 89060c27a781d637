/*
 * Abstract base for exceptions that can be marshaled. It supplies the usual constructors, a
 * class-and-cause comparison and a one-line log form, and subclasses provide the marshaling.
 */
package com.jalteza.infrastructure.network.remotable.exception;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.util.ObjectUtils;

public abstract class RemotableException extends ApplicationException implements Remotable
{
    public RemotableException()
    {
    }


    public RemotableException( String message )
    {
        super( message );
    }


    public RemotableException( String message, Throwable cause )
    {
        super( message, cause );
    }


    public RemotableException( Throwable cause )
    {
        super( cause );
    }


    /**
     * True only when that has exactly the same runtime class and an equal cause under
     * ObjectUtils.equals. The message is not compared, so subclasses with fields add their own
     * check.
     */
    public boolean isCopyOf( Object that )
    {
        return ( that != null && that.getClass().equals( getClass() )
                && ObjectUtils.equals( ( ( RemotableException ) that ).getCause(), getCause() ) );
    }


    public String toLogString()
    {
        String name = getClass().getName();
        // lastIndexOf returns -1 for a name without a dot, and substring(0) then keeps the whole
        // name.
        name = name.substring( name.lastIndexOf( '.' ) + 1 );

        // For example, message bad key gives MachineNotFoundException message="bad key". A null
        // message prints as null without quotes.
        return name + " message=" + ( getMessage() == null ? "null" : "\"" + getMessage() + "\"" );
    }
}
