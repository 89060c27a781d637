package com.jalteza.domain.entity;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

/**
 * Event signalling that a repository has been modified.
 */
public class EntityRepositoryModifiedEvent extends DispatchableEvent {

    /**
     * The entity which has been modified.
     */
    private Entity entity;

    /**
     * Holds the entity whose change modified the repository. The reference is stored as given,
     * null included.
     */
    public EntityRepositoryModifiedEvent(Context context, Entity entity) {
        super(context);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
