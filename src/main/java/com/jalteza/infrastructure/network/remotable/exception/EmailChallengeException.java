/*
 * Remote error without fields. It can be built with or without a message, and it is sent as its
 * type code alone, then rebuilt by FACTORY (code -1027) through the private reading constructor.
 */
package com.jalteza.infrastructure.network.remotable.exception;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public class EmailChallengeException extends RemotableException
{
    /**
     * Selected on read by code -1027, which no other factory in this package uses.
     */
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl( -1027 )
    {
        public Remotable unmarshal( Unmarshaler in ) throws IOException
        {
            return new EmailChallengeException( in );
        }
    };


    public EmailChallengeException()
    {
        super(); // default
    }


    /**
     * marshal writes nothing, so this message stays local and is not part of the sent form.
     */
    public EmailChallengeException( String message )
    {
        super( message );
    }


    /**
     * Consumes no input, pairing with the empty body that marshal sends.
     */
    private EmailChallengeException( Unmarshaler in ) throws IOException
    {
        verify(); // no attributes
    }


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
