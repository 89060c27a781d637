package com.jalteza.domain.document.event;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

/**
 * Event that is sent when a ratification changes it's internal state
 */
public class RatifyRefreshEvent extends DispatchableEvent {

	/**
	 * Constructs a ratification refresh event
	 */
	public RatifyRefreshEvent( Context context, Identifier docId ) {
		// No id is passed to the superclass. The document id lives only in this event.
		super( context );
		// A null document id is rejected at construction.
		Verify.argument( docId != null );
		this.docId = docId;
	}
	
	/**
	 * Gets the document id associated with this event
	 */
	public Identifier getDocId() {
		return this.docId;
	}
	
	/**
	 * The id associated with this event
	 */
	Identifier docId;
}
