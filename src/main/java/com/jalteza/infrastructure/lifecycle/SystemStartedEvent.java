package com.jalteza.infrastructure.lifecycle;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

/**
 * Event signalling that the system has been started.
 */
public class SystemStartedEvent extends DispatchableEvent {

    /**
     * The context is passed unchanged to the dispatchable event base.
     */
    public SystemStartedEvent(Context context) {
        super(context);
    }
}
