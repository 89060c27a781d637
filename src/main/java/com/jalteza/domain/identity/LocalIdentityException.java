/*
 * ApplicationException subtype for local identity failures, with message, message-and-cause and
 * cause-only constructors delegating to the superclass.
 */
package com.jalteza.domain.identity;

import com.jalteza.exception.ApplicationException;

public class LocalIdentityException extends ApplicationException
{
    public LocalIdentityException(String message)
    {
        super(message);
    }

    public LocalIdentityException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public LocalIdentityException(Throwable cause)
    {
        super(cause);
    }
}
