package com.jalteza.domain.document.event;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.entity.EntityCreatedEvent;
import com.jalteza.infrastructure.context.Context;

/**
 * Creation event for a document entity.
 */
public class DocumentEntityCreatedEvent extends EntityCreatedEvent {

	/**
	 * Constructs a document entity creation event.
	 */
	public DocumentEntityCreatedEvent(Context context, DocumentEntity document) {
		super( context, document );
	}
	
	/**
	 * Returns the newly created document entity.
	 */
	public DocumentEntity getDocument() {
		// The cast holds because the constructor accepts only a DocumentEntity.
		return ( DocumentEntity )getEntity();
	}
}
