package com.jalteza.domain.document.event;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.entity.EntityDeletedEvent;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * Deletion event for a document entity. Listeners get only its id, not the entity itself.
 */
public class DocumentEntityDeletedEvent extends EntityDeletedEvent {
  
	/**
	 * Constructs a document entity deletion event.
	 */
	public DocumentEntityDeletedEvent(Context context, DocumentEntity document) {
		super( context, document );
	}

	/**
	 * Returns the id of the deleted document entity.
	 */
	public Identifier getDocumentId() {
		return getEntityId();
	}
}
