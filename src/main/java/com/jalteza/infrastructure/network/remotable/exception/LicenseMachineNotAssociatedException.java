/*
 * Remote error with no fields whose marshaled form is just type code -1035. FACTORY creates a new
 * instance when that code is read.
 */
package com.jalteza.infrastructure.network.remotable.exception;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class LicenseMachineNotAssociatedException extends RemotableException
{
    /**
     * Keyed by -1035, which is distinct from every other literal code in this package.
     */
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl( -1035 )
    {
        public Remotable unmarshal( Unmarshaler in ) throws IOException
        {
            return new LicenseMachineNotAssociatedException( in );
        }
    };


    public LicenseMachineNotAssociatedException()
    {
        super();
    } // default constructor


    /**
     * Consumes no input, because the sender writes no body.
     */
    private LicenseMachineNotAssociatedException( Unmarshaler in ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * Writes nothing. A field added later would have to be read back in the same order.
     */
    public void marshal( Marshaler out ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * Delegates to FACTORY for the single source of the type code.
     */
    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }


    public void verify()
    {
    }
}
