package com.jalteza.domain.document.event;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.entity.EntityChangedEvent;
import com.jalteza.infrastructure.context.Context;

/**
 * Change event for an email entity.
 */
public class EmailEntityChangedEvent extends EntityChangedEvent {

	/**
	 * Constructs an email entity change event.
	 */
	public EmailEntityChangedEvent(Context context, EmailEntity entity) {
		super( context, entity );
	}

	/**
	 * Returns the email entity that changed.
	 */
	public EmailEntity getEmailEntity() {
		// The cast holds because the constructor accepts only an EmailEntity.
		return ( EmailEntity )getEntity();
	}
}
