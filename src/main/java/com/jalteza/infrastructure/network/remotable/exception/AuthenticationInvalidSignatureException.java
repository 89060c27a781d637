package com.jalteza.infrastructure.network.remotable.exception;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class AuthenticationInvalidSignatureException extends RemotableException
{
    /**
     * Code -1024 tags this class in marshaled form and picks this factory on reading, so it must
     * stay fixed and unique.
     */
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl( -1024 )
    {
        public Remotable unmarshal( Unmarshaler in ) throws IOException
        {
            return new AuthenticationInvalidSignatureException( in );
        }
    };


    public AuthenticationInvalidSignatureException()
    {
        super();
    }


    private AuthenticationInvalidSignatureException( Unmarshaler in ) throws IOException
    {
        verify();
    }


    /**
     * Nothing is written, not even the message; the unmarshaling constructor reads nothing to
     * match.
     */
    public void marshal( Marshaler out ) throws IOException
    {
        verify();
    }


    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }


    public void verify()
    {
    }
}
