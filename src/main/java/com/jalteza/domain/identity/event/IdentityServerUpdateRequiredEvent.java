/*
 * Dispatchable event carrying the result of an identity-server update check, so whoever receives
 * the event can read that result through getUpdateResult.
 */
package com.jalteza.domain.identity.event;

import com.jalteza.domain.identity.remotable.IsIdentityServerUpdateRequiredResult;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

public class IdentityServerUpdateRequiredEvent extends DispatchableEvent {

    /**
     * Package-private and set only by the constructor; there is no setter, and a null result is
     * stored as given.
     */
    IsIdentityServerUpdateRequiredResult updateResult;

    public IdentityServerUpdateRequiredEvent(Context context, IsIdentityServerUpdateRequiredResult updateResult) {
        super(context);
        this.updateResult = updateResult;
    }

    public IsIdentityServerUpdateRequiredResult getUpdateResult() {
        return updateResult;
    }

}
