/*
 * Signals a rejected preference key or value, thrown by PreferenceValidator; the four constructors
 * pass the message and cause on to ApplicationException.
 */
package com.jalteza.infrastructure.preference;

import com.jalteza.exception.ApplicationException;

public class PreferenceValueException extends ApplicationException
{
  public PreferenceValueException()
  {}

  public PreferenceValueException(String message)
  {
    super(message);
  }

  public PreferenceValueException(Throwable cause)
  {
    super(cause);
  }

  public PreferenceValueException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
