package com.jalteza.domain.document.event;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

/**
 * This event is issued when an edit key is changed.
 */
public class EditKeyChangedEvent extends DispatchableEvent {
    
    /**
     * Constructs an event about the given document whose edit key has changed.
     * 
     * @param context the dps context.
     * @param documentEntity the {@link com.jalteza.domain.document.DocumentEntity} whose edit key changed.
     */
    public EditKeyChangedEvent(Context context, DocumentEntity documentEntity) {
        // No id is passed to the superclass. The document is held only in this event's own field.
        super(context);
        this.document = documentEntity;
    }

    /**
     * Gets the entity associated with this event.
     */
    public DocumentEntity getDocument() {
        // Returns the same entity instance given to the constructor.
        return document;
    }

    /**
     * The document that has its edit key changing.
     */
    private DocumentEntity document;
}
