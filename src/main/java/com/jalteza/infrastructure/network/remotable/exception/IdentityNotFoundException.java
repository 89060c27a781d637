/*
 * Field-less remote error sent as type code -1028 only. FACTORY rebuilds it on receipt through the
 * private constructor, which reads nothing.
 */
package com.jalteza.infrastructure.network.remotable.exception;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class IdentityNotFoundException extends RemotableException
{
    /**
     * Code -1028 is the key the reader uses to reach this class.
     */
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl( -1028 )
    {
        public Remotable unmarshal( Unmarshaler in ) throws IOException
        {
            return new IdentityNotFoundException( in );
        }
    };


    public IdentityNotFoundException()
    {
        super(); // default
    }


    /**
     * Reads nothing, because marshal writes nothing. The two must stay aligned.
     */
    private IdentityNotFoundException( Unmarshaler in ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * No body is written, and verify is the only step.
     */
    public void marshal( Marshaler out ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * Delegates to FACTORY so the code written always equals the code used to read.
     */
    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }


    public void verify()
    {
    }
}
