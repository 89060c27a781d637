/*
 * Checked ApplicationException subtype whose constructors pass a message, an underlying cause or
 * both unchanged to the superclass, keeping the original failure in the chain.
 */
package com.jalteza.domain.identity;

import com.jalteza.exception.ApplicationException;

/**
 * The global server could not be reached.
 */
public class ServerAccessException extends ApplicationException
{
    public ServerAccessException(String message)
    {
        super(message);
    }

    public ServerAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ServerAccessException(Throwable cause)
    {
        super(cause);
    }
}
