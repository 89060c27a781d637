package com.jalteza.domain.document.event;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.entity.EntityChangedEvent;
import com.jalteza.infrastructure.context.Context;

/**
 * Event sent when a known document changes. This is special update from the known document service
 * so that we can distinguish between an update of a document we know the local user has and one for
 * any other document.
 */
public class DocumentKnownChangedEvent extends EntityChangedEvent {
	
	/**
	 * Constructs a document entity change event.
	 */
	public DocumentKnownChangedEvent(Context context, DocumentEntity document) {
		super( context, document);
	}

	/**
	 * Returns the document entity that changed.
	 */
	public DocumentEntity getDocument() {
		// The cast holds because the constructor accepts only a DocumentEntity. Listeners tell
		// this apart from DocumentEntityChangedEvent by its type.
		return ( DocumentEntity )getEntity();
	}
}
