package com.jalteza.domain.document.event;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.entity.EntityCreatedEvent;
import com.jalteza.infrastructure.context.Context;

/**
 * Creation event for an email entity.
 */
public class EmailEntityCreatedEvent extends EntityCreatedEvent {

    /**
     * Constructs an email entity creation event.
     */
    public EmailEntityCreatedEvent(Context context, EmailEntity entity) {
        super( context, entity );
    }

    /**
     * Returns the created email entity.
     */
    public EmailEntity getFileEntity() {
        // The cast holds because the constructor accepts only an EmailEntity.
        return ( EmailEntity )getEntity();
    }
}
