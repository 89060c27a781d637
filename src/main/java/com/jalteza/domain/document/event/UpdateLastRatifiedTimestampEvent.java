package com.jalteza.domain.document.event;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.util.Verify;

import java.util.Set;

/**
 * Event request that the ratify service update the timestamp of last ratification.
 */
public class UpdateLastRatifiedTimestampEvent extends DispatchableEvent {

	/**
	 * Constructs an event to update the last ratified timestamp of the given documents.
	 */
	public UpdateLastRatifiedTimestampEvent( Context context, Set docIdSet ) {
		super( context );
		// A null set is rejected at construction. The set is kept by reference.
		Verify.argument( docIdSet != null );
		this.docIdSet = docIdSet;
	}
	
	/**
	 * Gets the set of docids this event is interested in 
	 */
	public Set getDocIdSet() {
		// Checked again because the field is package-visible and not final.
		Verify.state(docIdSet != null);
		return this.docIdSet;
	}
	
	Set docIdSet;
}
