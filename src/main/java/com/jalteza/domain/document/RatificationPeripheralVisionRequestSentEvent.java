/*
 * Defines an event dispatched through a context and also declared an event consumer; beyond its
 * superclass it only reports a fixed name from toString.
 */
package com.jalteza.domain.document;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.event.EventConsumer;

public class RatificationPeripheralVisionRequestSentEvent extends DispatchableEvent implements EventConsumer
{
    public RatificationPeripheralVisionRequestSentEvent(Context context)
    {
        super( context );
    }

    public String toString()
    {
        return "RatificationPeripheralVisionRequestSentEvent";
    }

}
