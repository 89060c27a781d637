/*
 * Event carrying a machine entity that has changed, with its context; getMachine casts the base
 * class's entity back to MachineEntity, the only type the constructor accepts.
 */
package com.jalteza.domain.identity.event;

import com.jalteza.domain.entity.EntityChangedEvent;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.infrastructure.context.Context;

public class MachineEntityChangedEvent extends EntityChangedEvent {

    public MachineEntityChangedEvent(Context context, MachineEntity machine) {
        super(context, machine);
    }

    public MachineEntity getMachine() {
		return (MachineEntity)getEntity();
	}

}
