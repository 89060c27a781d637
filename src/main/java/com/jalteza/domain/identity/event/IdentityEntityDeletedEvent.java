/*
 * Event announcing that an identity entity was deleted; it is built from the entity and its
 * context, but its own accessor exposes only the identifier, taken from the base class's
 * getEntityId.
 */
package com.jalteza.domain.identity.event;

import com.jalteza.domain.entity.EntityDeletedEvent;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

public class IdentityEntityDeletedEvent extends EntityDeletedEvent {

    public IdentityEntityDeletedEvent(Context context, IdentityEntity identity) {
        super(context, identity);
    }
    
    public Identifier getIdentityId() {
        return getEntityId();
    }

}
