/*
 * An event for a newly created entity. The entity's identifier goes to the base event, and
 * getEntity returns entity.refetch() rather than the stored instance.
 */
package com.jalteza.domain.entity;

import com.jalteza.infrastructure.context.Context;

public class EntityCreatedEvent extends EntityEvent {
    private Entity entity;


    public EntityCreatedEvent(Context context, Entity entity){
        super(context, entity.getId());
        this.entity = entity;
    }
    public Entity getEntity(){
        return entity.refetch();
	}
}
