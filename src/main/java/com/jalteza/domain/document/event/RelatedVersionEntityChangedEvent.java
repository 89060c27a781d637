package com.jalteza.domain.document.event;

import com.jalteza.domain.document.RelatedVersionEntity;
import com.jalteza.domain.entity.EntityChangedEvent;
import com.jalteza.infrastructure.context.Context;

/**
 * Change event for a related version entity.
 */
public class RelatedVersionEntityChangedEvent extends EntityChangedEvent {

	/**
	 * Constructs a relatedVersion entity change event.
	 */
	public RelatedVersionEntityChangedEvent(Context context, RelatedVersionEntity relatedVersion) {
		super( context, relatedVersion );
	}

	/**
	 * Returns the relatedVersion entity that changed.
	 */
	public RelatedVersionEntity getRelatedVersion() {
		// The cast holds because the constructor accepts only a RelatedVersionEntity.
		return ( RelatedVersionEntity )getEntity();
	}
}
