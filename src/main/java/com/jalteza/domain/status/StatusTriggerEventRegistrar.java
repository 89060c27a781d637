package com.jalteza.domain.status;

/**
 * Each method subscribes the given StatusClass to one kind of event.
 */
public interface StatusTriggerEventRegistrar {
	/** Register for version availability changed event */
	public void registerForVersionAvailabilityChangedEvent(StatusClass statusClass);
	
	/** Register for document created event */
	public void registerForDocumentCreatedEvent(StatusClass statusClass);
	
	/** Register for edit key changed event */
	public void registerForEditKeyChangedEvent(StatusClass statusClass);
	
	/** Register for document known changed event */
	public void registerForDocumentKnownChangedEvent(StatusClass statusClass);

	/** Register for register document version event */
	public void registerForRegisterDocumentVersionEvent(StatusClass statusClass);
}
