/*
 * Event signalling a modification of the identity repository concerning the given identity within
 * a context; getIdentity casts the base class's entity back to IdentityEntity, the type the
 * constructor accepts.
 */
package com.jalteza.domain.identity.event;

import com.jalteza.domain.entity.EntityRepositoryModifiedEvent;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.infrastructure.context.Context;

public class IdentityRepositoryModifiedEvent extends EntityRepositoryModifiedEvent {

    public IdentityRepositoryModifiedEvent(Context context, IdentityEntity identity) {
        super(context, identity);
    }

    public IdentityEntity getIdentity() {
		return (IdentityEntity)getEntity();
	}

}
