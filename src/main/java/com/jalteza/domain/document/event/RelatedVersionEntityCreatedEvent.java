/*
 * Wraps a newly created related-version entity in an event, handing it to the generic
 * creation-event base and reading it back as its concrete type.
 */
package com.jalteza.domain.document.event;

import com.jalteza.domain.document.RelatedVersionEntity;
import com.jalteza.domain.entity.EntityCreatedEvent;
import com.jalteza.infrastructure.context.Context;

public class RelatedVersionEntityCreatedEvent extends EntityCreatedEvent {

	/**
	 * Constructs a relatedVersion entity creation event.
	 */
	public RelatedVersionEntityCreatedEvent(Context context, RelatedVersionEntity relatedVersion) {
		super( context, relatedVersion );
	}

	/**
	 * Returns the created relatedVersion entity.
	 */
	public RelatedVersionEntity getRelatedVersion() {
		// The cast relies on getEntity returning the entity passed to the constructor, which
		// accepts only a RelatedVersionEntity.
		return ( RelatedVersionEntity )getEntity();
	}
	
}
