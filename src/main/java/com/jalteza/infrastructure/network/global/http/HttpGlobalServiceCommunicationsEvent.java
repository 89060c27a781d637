/*
 * Dispatchable event that carries only its context and adds no data.
 */
package com.jalteza.infrastructure.network.global.http;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

public class HttpGlobalServiceCommunicationsEvent extends DispatchableEvent
{
  public HttpGlobalServiceCommunicationsEvent(Context context)
  {
    super(context);
  }
}
