/*
 * Field-less remote error identified only by type code -1038. FACTORY builds a fresh instance when
 * that code is read.
 */
package com.jalteza.infrastructure.network.remotable.exception;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class NoRegistrationKeyException extends RemotableException
{
    /**
     * Keyed by -1038, unique among the literal codes in this package.
     */
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl( -1038 )
    {
        public Remotable unmarshal( Unmarshaler in ) throws IOException
        {
            return new NoRegistrationKeyException( in );
        }
    };


    public NoRegistrationKeyException()
    {
        super(); // default
    } // default constructor


    /**
     * Consumes nothing, because marshal writes nothing.
     */
    private NoRegistrationKeyException( Unmarshaler in ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * Only verify runs, and nothing is sent as body.
     */
    public void marshal( Marshaler out ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * Uses FACTORY's code so writer and reader agree.
     */
    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }


    public void verify()
    {
    }
}
