/*
 * Dispatchable event that carries a communications exception and the time it was created.
 */
package com.jalteza.infrastructure.network.global.http;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

public class HttpGlobalServiceCommunicationsErrorEvent extends DispatchableEvent
{
  Exception communicationsException;
  long exceptionTime;
  public HttpGlobalServiceCommunicationsErrorEvent(Context context, Exception communicationsException)
  {
    super(context);
    this.communicationsException
    = communicationsException;
    // Records creation time in epoch milliseconds, not the moment the exception was thrown.
    exceptionTime = System.currentTimeMillis();

  }

  public Exception getCommunicationsException()
  {
    return communicationsException;
  }

  public long getExceptionTime()
  {
    return exceptionTime;
  }
}
