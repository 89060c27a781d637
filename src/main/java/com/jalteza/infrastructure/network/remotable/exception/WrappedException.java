/*
 * Carries any exception across the network as text. The public constructor turns the source
 * exception into a string, adding its stack frames when debug logging is on. marshal sends that
 * string, and the reading constructor builds an instance whose message is the received string.
 * rootException, not getMessage, is what gets sent and compared.
 */
package com.jalteza.infrastructure.network.remotable.exception;

import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryImpl;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.io.IOException;

import org.apache.log4j.Logger;

public class WrappedException extends RemotableException
{
    /**
     * Initialized from getMessage after the superclass constructor has run, so it starts equal to
     * the message passed to super. The public constructor may then extend it.
     */
    public String rootException = getMessage();

    private static final Logger logger = Logger.getLogger( WrappedException.class );
    public static final RemotableFactory FACTORY = new RemotableFactoryImpl( -1040 )
    {
        public Remotable unmarshal( Unmarshaler in ) throws IOException
        {
            return new WrappedException( in );
        }
    };


    public WrappedException( Exception t )
    {
        super( t.toString() );

        // Stack text is added only to rootException, never to the message. With debug off, the
        // sent string is just t.toString().
        if ( logger.isDebugEnabled() )

        {
            rootException += "\n\n";
            StackTraceElement[] tele = t.getStackTrace();
            // Appends each frame's toString in order, right after the two newlines.
            for ( int i = 0; i < tele.length; i++ )
                rootException += tele[i].toString();
        }
    }


    /**
     * The string read becomes the message, and the field initializer then copies it into
     * rootException. verify therefore passes when the string read is non-null.
     */
    private WrappedException( Unmarshaler in ) throws IOException
    {
        super( in.readString() );
        verify();
    }


    public void marshal( Marshaler out ) throws IOException
    {
        verify();
        // The only body data, read back by the single readString in the reading constructor.
        out.writeString( rootException );
    }


    public int getMarshalingType()
    {
        return FACTORY.getMarshalingType();
    }


    public void verify()
    {
        // Fails through Verify.state when rootException is null. It runs before writing and after
        // reading.
        Verify.state( rootException != null, "Root exception cannot be null" );
    }


    public boolean isCopyOf( Object that )
    {
        // The cast cannot throw, because super.isCopyOf already required the same class and &&
        // stops on a false result.
        return ( super.isCopyOf( that ) && ObjectUtils.equals( rootException,
                ( ( WrappedException ) that ).rootException ) );
    }
}
