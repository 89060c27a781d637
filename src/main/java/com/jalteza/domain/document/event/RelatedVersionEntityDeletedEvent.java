package com.jalteza.domain.document.event;

import com.jalteza.domain.document.RelatedVersionEntity;
import com.jalteza.domain.entity.EntityDeletedEvent;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * Deletion event for a related version entity. Listeners receive only its id.
 */
public class RelatedVersionEntityDeletedEvent extends EntityDeletedEvent {

	/**
	 * Constructs a relatedVersion entity deletion event.
	 */
	public RelatedVersionEntityDeletedEvent(Context context, RelatedVersionEntity relatedVersion) {
		super( context, relatedVersion );
	}

	/**
	 * Returns the id of the deleted relatedVersion entity.
	 */
	public Identifier getRelatedVersionId() {
		return getEntityId();
	}
}
