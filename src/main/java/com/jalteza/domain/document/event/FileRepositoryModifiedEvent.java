package com.jalteza.domain.document.event;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.entity.EntityRepositoryModifiedEvent;
import com.jalteza.infrastructure.context.Context;

/**
 * Repository modification event for a file entity.
 */
public class FileRepositoryModifiedEvent extends EntityRepositoryModifiedEvent {

    /**
     * Constructs a file repository modification event.
     */
    public FileRepositoryModifiedEvent(Context context, FileEntity file) {
        super( context, file );
    }

    /**
     * Returns the file entity related to this repository modification event.
     */
    public FileEntity getFile() {
        // The cast holds because the constructor accepts only a FileEntity.
        return ( FileEntity )getEntity();
    }
}
