/*
 * Field-less remote error whose marshaled form carries only its type code. FACTORY, with code
 * -1026, builds a fresh instance on read.
 */
package com.jalteza.infrastructure.network.remotable.exception;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class CannotCreateIdentityException extends RemotableException
{
    /**
     * The reader chooses this factory when it sees -1026, so this value and getMarshalingType must
     * stay in step.
     */
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl( -1026 )
    {
        public Remotable unmarshal( Unmarshaler in ) throws IOException
        {
            return new CannotCreateIdentityException( in );
        }
    };


    public CannotCreateIdentityException()
    {
        super();
    }


    private CannotCreateIdentityException( Unmarshaler in ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * Writes no bytes. verify runs first, so any check later added there happens before data is
     * sent.
     */
    public void marshal( Marshaler out ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * Returns the factory's code, so writing and reading share one source for -1026.
     */
    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }


    public void verify()
    {
    }
}
