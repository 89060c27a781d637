/*
 * Dispatchable event carrying nothing but its context; it adds no state or behaviour to
 * DispatchableEvent.
 */
package com.jalteza.infrastructure.usage;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

public class TrackUserPreferencesChangeEvent extends DispatchableEvent {

    public TrackUserPreferencesChangeEvent(Context context) {
        super(context);
    }

}
