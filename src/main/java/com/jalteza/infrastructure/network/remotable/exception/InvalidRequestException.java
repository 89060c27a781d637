/*
 * Field-less remote error identified on the wire only by code -1029. FACTORY turns that code back
 * into an instance, with no data read.
 */
package com.jalteza.infrastructure.network.remotable.exception;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class InvalidRequestException extends RemotableException
{
    /**
     * Keyed by -1029, distinct from every other literal code in this package.
     */
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl( -1029 )
    {
        public Remotable unmarshal( Unmarshaler in ) throws IOException
        {
            return new InvalidRequestException( in );
        }
    };


    public InvalidRequestException()
    {
        super();
    } // default


    /**
     * Reads no bytes, matching the empty marshal.
     */
    private InvalidRequestException( Unmarshaler in ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * Sends no body. A field added later would have to be written here and read in the constructor
     * above, in the same order.
     */
    public void marshal( Marshaler out ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * Returns FACTORY's code, -1029, as the type tag.
     */
    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }


    public void verify()
    {
    }
}
