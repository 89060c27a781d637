package com.jalteza.domain.document.event;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.entity.EntityRepositoryModifiedEvent;
import com.jalteza.infrastructure.context.Context;

/**
 * Repository modification event for an email entity.
 */
public class EmailRepositoryModifiedEvent extends EntityRepositoryModifiedEvent {

    /**
     * Constructs an email repository modification event.
     */
	public EmailRepositoryModifiedEvent(Context context, EmailEntity file) {
		super( context, file );
	}

	/**
	 * Returns the email entity related to this repository modification event.
	 */
	public EmailEntity getEmail() {
		// The cast holds because the constructor accepts only an EmailEntity.
		return ( EmailEntity )getEntity();
	}
}
