/*
 * The base class for entity events. It is a dispatchable event built from a context and the
 * affected entity's identifier, and the constructor passes both unchanged to DispatchableEvent.
 */
package com.jalteza.domain.entity;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * Represents a generic entity-related event.  
 */
public class EntityEvent extends DispatchableEvent {

    //##################################################
    //# constructor
    //##################################################
    public EntityEvent(Context context, Identifier entityId) {
        super(context, entityId);
    }

}
