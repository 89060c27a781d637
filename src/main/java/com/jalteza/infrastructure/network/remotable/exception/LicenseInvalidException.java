/*
 * Field-less remote error sent as code -1033 with no body. FACTORY rebuilds it on read without
 * consuming any data.
 */
package com.jalteza.infrastructure.network.remotable.exception;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class LicenseInvalidException extends RemotableException
{
    /**
     * Code -1033 selects this class when reading.
     */
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl( -1033 )
    {
        public Remotable unmarshal( Unmarshaler in ) throws IOException
        {
            return new LicenseInvalidException( in );
        }
    };


    public LicenseInvalidException()
    {
        super();
    } // default constructor


    /**
     * Reads nothing, matching marshal, which writes nothing.
     */
    private LicenseInvalidException( Unmarshaler in ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * No fields are written. Only verify is called.
     */
    public void marshal( Marshaler out ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * Returns FACTORY's code so the tag written matches the factory that reads it.
     */
    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }


    public void verify()
    {
    }
}
