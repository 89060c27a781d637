/*
 * Remote error without fields, sent as type code -1036 alone. FACTORY recreates it, and no body is
 * read.
 */
package com.jalteza.infrastructure.network.remotable.exception;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class MachineNotFoundException extends RemotableException
{
    /**
     * Code -1036 routes incoming data to this class.
     */
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl( -1036 )
    {
        public Remotable unmarshal( Unmarshaler in ) throws IOException
        {
            return new MachineNotFoundException( in );
        }
    };


    public MachineNotFoundException()
    {
        super();
    }


    /**
     * Reads no bytes, matching marshal.
     */
    private MachineNotFoundException( Unmarshaler in ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * Writes nothing. Any added field must be written here and read in the constructor above in
     * the same order.
     */
    public void marshal( Marshaler out ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * Returns FACTORY's code, -1036.
     */
    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }


    public void verify()
    {
    }
}
