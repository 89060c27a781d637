package com.jalteza.domain.document.event;

import com.jalteza.domain.document.FileActivityEntity;
import com.jalteza.domain.entity.EntityRepositoryModifiedEvent;
import com.jalteza.infrastructure.context.Context;

/**
 * Repository modification event for a file activity entity.
 */
public class FileActivityRepositoryModifiedEvent extends EntityRepositoryModifiedEvent {

    /**
     * Constructs a file activity repository modification event.
     */
	public FileActivityRepositoryModifiedEvent(Context context, FileActivityEntity fileActivity) {
		super( context, fileActivity );
	}

	/**
	 * Returns the file activity entity related to this repository modification event.
	 */
	public FileActivityEntity getFileActivity() {
		// The cast holds because the constructor accepts only a FileActivityEntity.
		return ( FileActivityEntity )getEntity();
	}
}
