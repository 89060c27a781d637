package com.jalteza.domain.document.event;

import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.entity.EntityRepositoryModifiedEvent;
import com.jalteza.infrastructure.context.Context;

/**
 * Repository modification event for a version entity.
 */
public class VersionRepositoryModifiedEvent extends EntityRepositoryModifiedEvent {

    /**
     * Constructs a version repository modification event.
     */
	public VersionRepositoryModifiedEvent(Context context, VersionEntity version) {
	    super( context, version );
	}

    /**
     * Returns the version entity related to this repository modification event.
     */
	public VersionEntity getVersion() {
		// The cast holds because the constructor accepts only a VersionEntity.
		return ( VersionEntity )getEntity();
	}
}
