package com.jalteza.domain.document.event;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.entity.EntityRepositoryModifiedEvent;
import com.jalteza.infrastructure.context.Context;

/**
 * Repository modification event for a document entity.
 */
public class DocumentRepositoryModifiedEvent extends EntityRepositoryModifiedEvent {

	/**
     * Constructs a document repository modification event.
     */
    public DocumentRepositoryModifiedEvent(Context context, DocumentEntity document) {
        super( context, document );
    }

    /**
     * Returns the document entity related to this repository modification event.
     */
    public DocumentEntity getDocument() {
        // The cast holds because the constructor accepts only a DocumentEntity.
        return ( DocumentEntity )getEntity();
    }
}
