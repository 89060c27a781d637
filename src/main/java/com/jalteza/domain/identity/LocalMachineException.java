/*
 * ApplicationException subtype for local machine failures, with message, message-and-cause and
 * cause-only constructors delegating to the superclass.
 */
package com.jalteza.domain.identity;

import com.jalteza.exception.ApplicationException;

public class LocalMachineException extends ApplicationException
{
    public LocalMachineException(String message)
    {
        super(message);
    }

    public LocalMachineException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public LocalMachineException(Throwable cause)
    {
        super(cause);
    }
}
