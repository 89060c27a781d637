package com.jalteza.domain.document.event;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.entity.EntityDeletedEvent;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * Deletion event for an email entity. Listeners receive only its id.
 */
public class EmailEntityDeletedEvent extends EntityDeletedEvent {

    /**
     * Constructs an email entity deletion event.
     */
    public EmailEntityDeletedEvent(Context context, EmailEntity email) {
        super( context, email );
    }

    /**
     * Returns the id of the email that has been deleted.
     */
    public Identifier getEmailId() {
        return getEntityId();
    }
}
