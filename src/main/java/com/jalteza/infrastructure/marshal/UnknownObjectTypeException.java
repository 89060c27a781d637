/*
 * Unmarshalling failure that callers can catch apart from other UnmarshalException cases; each
 * constructor hands its message and cause straight to the parent.
 */
package com.jalteza.infrastructure.marshal;

public class UnknownObjectTypeException
    extends UnmarshalException
{
    public UnknownObjectTypeException()
    {
    }

    public UnknownObjectTypeException(final String message)
    {
        super (message);
    }

    public UnknownObjectTypeException(final Throwable cause)
    {
        super (cause);
    }

    public UnknownObjectTypeException(final String message, final Throwable cause)
    {
        super (message, cause);
    }
}
