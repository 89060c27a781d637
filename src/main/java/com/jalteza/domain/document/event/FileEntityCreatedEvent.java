package com.jalteza.domain.document.event;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.entity.EntityCreatedEvent;
import com.jalteza.infrastructure.context.Context;

/**
 * Creation event for a file entity.
 */
public class FileEntityCreatedEvent extends EntityCreatedEvent {

    /**
     * Constructs a file entity creation event.
     */
	public FileEntityCreatedEvent(Context context, FileEntity entity) {
		super( context, entity );
	}

	/**
	 * Returns the created file entity.
	 */
	public FileEntity getFileEntity() {
		// The cast holds because the constructor accepts only a FileEntity.
		return ( FileEntity )getEntity();
	}
}
