/*
 * A system failure raised by the event bus; each constructor passes its message, its cause or both
 * unchanged to SystemFailureException.
 */
package com.jalteza.infrastructure.event;

import com.jalteza.exception.SystemFailureException;

public class EventBusFailureException extends SystemFailureException
{
    public EventBusFailureException(final String message)
    {
        super(message);
    }


    public EventBusFailureException(final Throwable cause)
    {
        super(cause);
    }


    public EventBusFailureException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
