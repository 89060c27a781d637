package com.jalteza.domain.document.event;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

import java.util.List;

/**
 * Event covering several documents at once, named by the ids in a list.
 */
public class DocumentsChangedEvent extends DispatchableEvent {
    
    /**
     * Constructs an event that a series of Documents changed, whose 
     * Ids are in a {@link java.util.List}.
     *
     * @param context the dps context.
     * @param documentIds a {@link java.util.List} of documentIds,
     * which can be either regular, tracker, editable, or other
     * document ids.
     */
    public DocumentsChangedEvent(Context context, List documentIds) {
        super(context);
        // The caller's list is kept by reference, so later changes to it show through
        // getDocumentIds.
        this.documentIds = documentIds;
    }

    /**
     * Gets the ids of the documents that changed.
     */
    public List getDocumentIds() {
        return documentIds;
    }

    /**
     * The list of documents that changed.
     */
    private List documentIds;
}
