package com.jalteza.domain.document.event;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.entity.EntityChangedEvent;
import com.jalteza.infrastructure.context.Context;

/**
 * Change event for a document entity.
 */
public class DocumentEntityChangedEvent extends EntityChangedEvent {

	/**
	 * Constructs a document entity change event.
	 */
	public DocumentEntityChangedEvent(Context context, DocumentEntity document) {
		super( context, document );
	}

	/**
	 * Returns the document entity that changed.
	 */
	public DocumentEntity getDocument() {
		// The cast holds because the only constructor accepts a DocumentEntity.
		return ( DocumentEntity )getEntity();
	}
}
