package com.jalteza.domain.document.event;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.List;

/**
 * This event is issued when a display node thinks that a document needs ratifying.
 */
public class RatifyDocumentEvent extends DispatchableEvent {
    
    /**
     * Constructs an event that a particular document needs ratifying.
     *
     * @param context the dps context.
     * @param docId the id of the document that needs ratifying.
     */
    public RatifyDocumentEvent(Context context, Identifier docId) {
        // The single document id is also passed to the superclass. The list constructor below
        // passes no id.
        super(context, docId);
        // This check comes after super because Java requires the superclass call first.
        Verify.argument(docId != null, "The docId to ratify cannot be null");
        // Capacity 1, since this list holds exactly the one id.
        this.docsToRatify = new ArrayList(1);
        this.docsToRatify.add(docId);
    }
    
    /**
     * Constructs an event that a all acceptable documents needs to be ratified.
     *
     * @param context the dps context.
     * @param docsToRatify List of xxxDocIds of the document that needs ratifying. 
     * The documents represented by the id can be in one of the following forms: 
     * managed document, tracking document,o r editable document
     */
    public RatifyDocumentEvent(Context context, List docsToRatify) {
        // No id is passed to the superclass because the event covers many documents.
        super(context);
        // The caller's list is kept by reference, so later changes to it show through
        // getDocsToRatify.
        this.docsToRatify = docsToRatify;
    }

    /**
     * Gets the List of xxxDocIds that need ratifying. 
     * The documents represented by the id can be in one of the following forms: 
     * managed document, tracking document,o r editable document
     */
    public List getDocsToRatify() {
        return docsToRatify;
    }

    /**
     * LIst of xxxDocIds that need ratifying. 
     * The documents represented by the id can be in one of the following forms: 
     * managed document, tracking document,o r editable document
     */
    private final List docsToRatify;
}
