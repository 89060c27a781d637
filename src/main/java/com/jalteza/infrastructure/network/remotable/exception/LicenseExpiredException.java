/*
 * Remote error that carries one long, the expiration time. marshal writes it and the private
 * reading constructor reads it back from the same position. FACTORY, with code -1032, routes
 * incoming data to that constructor.
 */
package com.jalteza.infrastructure.network.remotable.exception;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class LicenseExpiredException extends RemotableException
{
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl( -1032 )
    {
        public Remotable unmarshal( Unmarshaler in ) throws IOException
        {
            return new LicenseExpiredException( in );
        }
    };

    /**
     * Set by every constructor. Its unit is whatever the caller passed, since nothing here
     * converts it.
     */
    private long expirationTime;


    /**
     * marshal does not write the message, so only expirationTime reaches the other side.
     */
    public LicenseExpiredException( String message, long expirationDate )
    {
        super( message );
        expirationTime = expirationDate;
    }


    public LicenseExpiredException( long expirationDate )
    {
        super();
        expirationTime = expirationDate;
    }


    private LicenseExpiredException( Unmarshaler in ) throws IOException
    {
        verify();
        // Must read exactly one long to match the single writeLong in marshal. Changing either
        // alone shifts every later read.
        expirationTime = in.readLong();
    }


    public void marshal( Marshaler out ) throws IOException
    {
        verify();
        // This is the only body data; the reading constructor expects it first and alone.
        out.writeLong( expirationTime );
    }


    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }


    public void verify()
    {
    }


    /**
     * Returns the value as stored or as read. For example, 1000 written on one side reads back as
     * 1000.
     */
    public long getExpirationTime()
    {
        return expirationTime;
    }
}
