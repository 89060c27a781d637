package com.jalteza.domain.document.event;

import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.entity.EntityChangedEvent;
import com.jalteza.infrastructure.context.Context;

/**
 * Change event for a version entity.
 */
public class VersionEntityChangedEvent extends EntityChangedEvent {

	/**
	 * Constructs a version entity change event.
	 */
	public VersionEntityChangedEvent(Context context, VersionEntity version) {
		super( context, version );
	}

	/**
	 * Returns the version entity that changed.
	 */
	public VersionEntity getVersion() {
		// The cast holds because the constructor accepts only a VersionEntity.
		return ( VersionEntity )getEntity();
	}
}
