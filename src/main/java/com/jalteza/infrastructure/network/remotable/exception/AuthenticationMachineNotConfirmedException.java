/*
 * Represents a field-less remote error. FACTORY maps code -1025 back to this class, and the write
 * and read paths carry no body, so the code alone restores the exception.
 */
package com.jalteza.infrastructure.network.remotable.exception;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class AuthenticationMachineNotConfirmedException extends RemotableException
{
    /**
     * Anonymous factory keyed by -1025. The literal codes across this package are all distinct,
     * and a reader picks the class by this value.
     */
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl( -1025 )
    {
        public Remotable unmarshal( Unmarshaler in ) throws IOException
        {
            return new AuthenticationMachineNotConfirmedException( in );
        }
    };


    public AuthenticationMachineNotConfirmedException()
    {
        super();
    } // default constructor


    /**
     * Reads nothing and must mirror marshal, which writes nothing.
     */
    private AuthenticationMachineNotConfirmedException( Unmarshaler in ) throws IOException
    {
        verify(); // no attributes
    }


    public void marshal( Marshaler out ) throws IOException
    {
        verify(); // no attributes
    }


    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }


    public void verify()
    {
    }
}
