/*
 * Event announcing a newly created machine entity within a context; the constructor takes only a
 * MachineEntity, and getMachine casts the base class's stored entity back to it.
 */
package com.jalteza.domain.identity.event;

import com.jalteza.domain.entity.EntityCreatedEvent;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.infrastructure.context.Context;

public class MachineEntityCreatedEvent extends EntityCreatedEvent {

    public MachineEntityCreatedEvent(Context context, MachineEntity machine) {
        super(context, machine);
    }

    public MachineEntity getMachine() {
		return (MachineEntity)getEntity();
	}

}
