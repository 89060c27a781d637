/*
 * Remote error with no fields, sent as type code -1031 alone. The factory rebuilds it with the
 * implicit no-argument constructor.
 */
package com.jalteza.infrastructure.network.remotable.exception;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class InvalidRequestVersionException extends RemotableException
{
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl( -1031 )
    {
        // Reads nothing from in and returns a new instance directly. It does not declare
        // IOException because no read happens.
        public Remotable unmarshal( Unmarshaler in )
        {
            return new InvalidRequestVersionException();
        }
    };


    /**
     * Sends no body, and the factory's unmarshal reads none, so both sides stay aligned.
     */
    public void marshal( Marshaler out ) throws IOException
    {
        // there are no attributes
    }


    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }

}
