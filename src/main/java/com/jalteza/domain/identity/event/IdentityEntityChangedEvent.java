/*
 * Event carrying an identity entity that has changed, with the context it arose in; getIdentity
 * casts the base class's entity back to IdentityEntity, the only type the constructor accepts.
 */
package com.jalteza.domain.identity.event;

import com.jalteza.domain.entity.EntityChangedEvent;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.infrastructure.context.Context;

public class IdentityEntityChangedEvent extends EntityChangedEvent {

    public IdentityEntityChangedEvent(Context context, IdentityEntity identity) {
        super(context, identity);
    }

    public IdentityEntity getIdentity() {
		return (IdentityEntity)getEntity();
	}

}
