/*
 * IOException subtype for unmarshalling failures, so they travel through code that already
 * declares IOException.
 */
package com.jalteza.infrastructure.marshal;

import java.io.IOException;

public class UnmarshalException
    extends IOException
{
    public UnmarshalException()
    {
    }

    public UnmarshalException(final String message)
    {
        super (message);
    }

    public UnmarshalException(final Throwable cause)
    {
        // Only the cause is recorded here; the message stays null, and initCause can be called
        // just once.
        initCause (cause);
    }

    public UnmarshalException(final String message, final Throwable cause)
    {
        super (message);
        initCause (cause);
    }
}
