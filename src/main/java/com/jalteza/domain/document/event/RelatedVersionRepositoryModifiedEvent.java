package com.jalteza.domain.document.event;

import com.jalteza.domain.document.RelatedVersionEntity;
import com.jalteza.domain.entity.EntityRepositoryModifiedEvent;
import com.jalteza.infrastructure.context.Context;

/**
 * Repository modification event for a related version entity.
 */
public class RelatedVersionRepositoryModifiedEvent extends EntityRepositoryModifiedEvent {

	/**
	 * Constructs a relatedVersion repository modification event.
	 */
	public RelatedVersionRepositoryModifiedEvent(Context context, RelatedVersionEntity relatedVersion) {
        super( context, relatedVersion );
	}

	/**
	 * Returns the relatedVersion entity related to this repository modification event.
	 */
	public RelatedVersionEntity getRelatedVersion() {
		// The cast holds because the constructor accepts only a RelatedVersionEntity.
		return ( RelatedVersionEntity )getEntity();
	}
}
