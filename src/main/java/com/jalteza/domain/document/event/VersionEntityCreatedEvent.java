package com.jalteza.domain.document.event;

import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.entity.EntityCreatedEvent;
import com.jalteza.infrastructure.context.Context;

/**
 * Creation event for a version entity.
 */
public class VersionEntityCreatedEvent extends EntityCreatedEvent {

    /**
     * Constructs a version entity creation event.
     */
	public VersionEntityCreatedEvent(Context context, VersionEntity version) {
		super( context, version );
	}

	/**
	 * Returns the created version entity.
	 */
	public VersionEntity getVersion() {
		// The cast holds because the constructor accepts only a VersionEntity.
		return ( VersionEntity )getEntity();
	}
}
