/*
 * Defines a remote error with no fields. FACTORY turns its type code back into an instance, and
 * marshal and the private reading constructor exchange no body data. The type code alone therefore
 * identifies it on the other side.
 */
package com.jalteza.infrastructure.network.remotable.exception;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.infrastructure.network.remotable.RemotableTypes;

import java.io.IOException;

public class AuthenticationInvalidSignatureException extends RemotableException
{
    /**
     * Code EX_AUTH_INVALID_SIGNATURE tags this class in marshaled form and picks this factory on
     * reading, so it must stay fixed and unique.
     */
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl( RemotableTypes.EX_AUTH_INVALID_SIGNATURE )
    {
        // Runs when the reader meets this factory's code. The target constructor is private, so
        // this factory is the only way to build an instance from a stream.
        public Remotable unmarshal( Unmarshaler in ) throws IOException
        {
            return new AuthenticationInvalidSignatureException( in );
        }
    };


    public AuthenticationInvalidSignatureException()
    {
        super();
    }


    /**
     * Reads nothing from in, matching marshal, which writes nothing. If a field is ever added,
     * both sides must change together.
     */
    private AuthenticationInvalidSignatureException( Unmarshaler in ) throws IOException
    {
        verify();
    }


    public void marshal( Marshaler out ) throws IOException
    {
        verify();
    }


    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }


    /**
     * Empty because there is no state to check, but marshal and the reading constructor still call
     * it on every pass.
     */
    public void verify()
    {
    }
}
