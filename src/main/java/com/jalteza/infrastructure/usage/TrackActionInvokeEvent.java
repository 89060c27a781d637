/*
 * Event raised within a context that carries the invoked widget Action; the constructor checks the
 * action with Verify.argumentNotNull before storing it.
 */
package com.jalteza.infrastructure.usage;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.ui.widget.Action;
import com.jalteza.util.Verify;

public class TrackActionInvokeEvent extends DispatchableEvent {

    /**
     * Set only in the constructor and never reassigned.
     */
    private Action action;

    public TrackActionInvokeEvent(Context context, Action action) {
        super(context);
        Verify.argumentNotNull(action);
        this.action = action;
    }

    public Action getAction() {
        return action;
    }
}
