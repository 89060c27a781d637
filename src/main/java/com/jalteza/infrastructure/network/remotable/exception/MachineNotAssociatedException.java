/*
 * Field-less remote error, optionally built with a message. It travels only as code -1037, and
 * FACTORY rebuilds it through the private constructor.
 */
package com.jalteza.infrastructure.network.remotable.exception;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class MachineNotAssociatedException extends RemotableException
{
    /**
     * The reader selects this factory on -1037.
     */
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl( -1037 )
    {
        public Remotable unmarshal( Unmarshaler in ) throws IOException
        {
            return new MachineNotAssociatedException( in );
        }
    };


    /**
     * The message is not marshaled, so it stays on the side that created the exception.
     */
    public MachineNotAssociatedException( String message )
    {
        super( message );
    }


    public MachineNotAssociatedException()
    {
        super(); // default
    } // default constructor


    /**
     * Reads nothing, pairing with the empty marshal.
     */
    private MachineNotAssociatedException( Unmarshaler in ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * Sends no body, only the verify step.
     */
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
