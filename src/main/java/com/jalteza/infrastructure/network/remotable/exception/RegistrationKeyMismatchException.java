/*
 * Remote error with no fields, sent as code -1039 only. FACTORY rebuilds it through the private
 * constructor without reading any data.
 */
package com.jalteza.infrastructure.network.remotable.exception;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class RegistrationKeyMismatchException extends RemotableException
{
    /**
     * Code -1039 selects this factory on read.
     */
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl( -1039 )
    {
        public Remotable unmarshal( Unmarshaler in ) throws IOException
        {
            return new RegistrationKeyMismatchException( in );
        }
    };


    public RegistrationKeyMismatchException()
    {
        super();
    } // default constructor


    /**
     * Reads nothing, mirroring the empty marshal.
     */
    private RegistrationKeyMismatchException( Unmarshaler in ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * Writes no body. Reads and writes must stay in the same order if fields are added.
     */
    public void marshal( Marshaler out ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * Returns FACTORY's code as the type tag.
     */
    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }


    public void verify()
    {
    }
}
