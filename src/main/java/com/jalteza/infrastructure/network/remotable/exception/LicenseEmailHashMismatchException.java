/*
 * Field-less remote error carried only by type code -1034. FACTORY recreates it through the
 * private constructor, which reads nothing.
 */
package com.jalteza.infrastructure.network.remotable.exception;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class LicenseEmailHashMismatchException extends RemotableException
{
    /**
     * The reader dispatches to this factory on -1034, so the value must not be reused by another
     * class.
     */
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl( -1034 )
    {
        public Remotable unmarshal( Unmarshaler in ) throws IOException
        {
            return new LicenseEmailHashMismatchException( in );
        }
    };


    public LicenseEmailHashMismatchException()
    {
        super();
    } // default constructor


    /**
     * Reads nothing, pairing with the empty marshal.
     */
    private LicenseEmailHashMismatchException( Unmarshaler in ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * Only verify runs, and nothing is written to out.
     */
    public void marshal( Marshaler out ) throws IOException
    {
        verify(); // no attributes
    }


    /**
     * Uses FACTORY's code so writer and reader cannot disagree.
     */
    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }


    public void verify()
    {
    }
}
