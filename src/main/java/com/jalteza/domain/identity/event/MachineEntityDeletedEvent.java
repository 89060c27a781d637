/*
 * Event announcing that a machine entity was deleted; it is built from the entity and its context,
 * but its own accessor exposes only the machine identifier, taken from getEntityId.
 */
package com.jalteza.domain.identity.event;

import com.jalteza.domain.entity.EntityDeletedEvent;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

public class MachineEntityDeletedEvent extends EntityDeletedEvent {

    public MachineEntityDeletedEvent(Context context, MachineEntity machine) {
        super(context, machine);
    }
    
    public Identifier getMachineId() {
        return getEntityId();
    }

}
