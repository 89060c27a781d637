/*
 * Event signalling a modification of the machine repository concerning the given machine within a
 * context; getMachine casts the base class's entity back to MachineEntity, the type the
 * constructor accepts.
 */
package com.jalteza.domain.identity.event;

import com.jalteza.domain.entity.EntityRepositoryModifiedEvent;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.infrastructure.context.Context;

public class MachineRepositoryModifiedEvent extends EntityRepositoryModifiedEvent {

    public MachineRepositoryModifiedEvent(Context context, MachineEntity machine) {
        super(context, machine);
    }

    public MachineEntity getMachine() {
		return (MachineEntity)getEntity();
	}

}
