package com.jalteza.domain.document.event;

import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.entity.EntityDeletedEvent;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * Deletion event for a version entity. Listeners receive only its id.
 */
public class VersionEntityDeletedEvent extends EntityDeletedEvent {

	/**
	 * Constructs a version entity deletion event.
	 */
	public VersionEntityDeletedEvent(Context context, VersionEntity verions) {
		super( context, verions );
	}

	/**
	 * Returns the id of the version entity that just got deleted.
	 */
	public Identifier getVersionId() {
		return getEntityId();
	}
}
