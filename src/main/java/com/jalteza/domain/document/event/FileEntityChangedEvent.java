package com.jalteza.domain.document.event;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.entity.EntityChangedEvent;
import com.jalteza.infrastructure.context.Context;

/**
 * Change event for a file entity.
 */
public class FileEntityChangedEvent extends EntityChangedEvent {

	/**
	 * Constructs a file entity change event.
	 */
	public FileEntityChangedEvent(Context context, FileEntity entity) {
		super( context, entity );
	}
	
	/**
	 * Returns the file entity that changed.
	 */
	public FileEntity getFileEntity() {
		// The cast holds because the constructor accepts only a FileEntity.
		return ( FileEntity )getEntity();
	}
}
