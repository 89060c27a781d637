package com.jalteza.domain.document.event;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

/**
 * Event that indicates that a {@link FileEntity} has been issued a local identity, put into a
 * document repository, and given an id.
 */
public class FileEntityRegisteredEvent extends DispatchableEvent {

    /**
     * Constructs a document registration event.
     */
    public FileEntityRegisteredEvent(Context context, FileEntity fileEntity) {
        // The entity's own id becomes the event id. The file entity must be non-null and should
        // already have its id when this event is built.
        super(context, fileEntity.getId());
        this.fileEntity = fileEntity;
    }

    /**
     * Gets the the registered file entity.
     */
    public FileEntity getFileEntity() {
        return fileEntity;
    }

    /**
     * The file entity that was created.
     */
    private FileEntity fileEntity;
}
