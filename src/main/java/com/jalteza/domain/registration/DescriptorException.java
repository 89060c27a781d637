package com.jalteza.domain.registration;

import com.jalteza.exception.ApplicationException;

/**
 * A version descriptor whose elements are missing or malformed.
 */
public class DescriptorException extends ApplicationException
{
    public DescriptorException(String message)
    {
        super(message);
    }

    public DescriptorException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
