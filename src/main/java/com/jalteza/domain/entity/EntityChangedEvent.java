/*
 * Event that passes an entity's id to the superclass; getEntity returns entity.refetch() on each
 * call rather than the instance held at construction.
 */
package com.jalteza.domain.entity;

import com.jalteza.infrastructure.context.Context;

public class EntityChangedEvent extends EntityEvent 
{
    private Entity entity;
    
    public EntityChangedEvent(Context context, Entity entity)
    {
        super(context, entity.getId());
        this.entity = entity;
    }
    
    public Entity getEntity()
    {
        return entity.refetch();
    }
}
