package com.jalteza.domain.document.event;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierFactory;

/**
 * This event is issued when a DPS report or email indicates that an sent item does not have all
 * the necessary versions sent.
 */
public class DocumentVersionProblemEvent extends DispatchableEvent {
    
    /**
     * Constructs an event about a version problem with the given document.
     *
     * @param context the dps context.
     */
    public DocumentVersionProblemEvent(Context context, Identifier docId) {
        // The event id is a fresh identifier from the context's IdentifierFactory, not the
        // document id, so the context must supply that service. The document id is kept in its own
        // field.
        super(context, ((IdentifierFactory) context.getService(IdentifierFactory.class)).create());
        this.docId = docId;
    }

    /**
     * Gets the id of the document with the version problem.
     */
    public Identifier getDocumentId() {
        return docId;
    }

    /**
     * The id of the document with the version problem.
     */
    private Identifier docId;
}
