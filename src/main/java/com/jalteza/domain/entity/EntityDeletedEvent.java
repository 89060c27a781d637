/*
 * An event for a deleted entity. It keeps only the entity's identifier, which is passed to the
 * base event and returned by getEntityId.
 */
package com.jalteza.domain.entity;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

public class EntityDeletedEvent extends EntityEvent {
    private Identifier entityId;


    public EntityDeletedEvent(Context context, Entity entity){
        super(context, entity.getId());
        this.entityId = entity.getId();
    }
    public Identifier getEntityId(){
        return entityId;
	}
}
