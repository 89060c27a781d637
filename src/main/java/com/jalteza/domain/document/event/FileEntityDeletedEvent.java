package com.jalteza.domain.document.event;

import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.entity.EntityDeletedEvent;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

public class FileEntityDeletedEvent extends EntityDeletedEvent {

    /**
     * Constructs a file entity deletion event.
     */
	public FileEntityDeletedEvent(Context context, FileEntity fileEntity) {
		super( context, fileEntity );
        // The uri is read now, so it stays available from the event after deletion. fileEntity
        // must be non-null for this call.
        this.uri = fileEntity.getUri();
	}
    
    /**
     * Returns the uri of the deleted file.
     */
    public String getUri() {
        return this.uri;
    }

	/**
     * Returns the id of the deleted file entity.
     */
	public Identifier getFileId() {
		return getEntityId();
	}
    
    /**
     * The uri for the document associated with the file.
     */
    private String uri;
}
