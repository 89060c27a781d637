package com.jalteza.domain.document.event;

import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.entity.EntityChangedEvent;
import com.jalteza.infrastructure.context.Context;

/**
 * Event that is sent when the availability status of a version changes. This typically implies that
 * the version was just put into the local repository but it could also happen that all managed and
 * tracker versions had been deleted and the user was left with a an editable version. In this case
 * the status changes from unavailable to available.
 */
public class VersionEntityAvailabilityChangedEvent extends EntityChangedEvent {

	/**
	 * Constructs a version entity availability change event.
	 */
	public VersionEntityAvailabilityChangedEvent(Context context, VersionEntity version) {
		// This is a separate type from VersionEntityChangedEvent, so listeners can react to
		// availability changes alone.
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
