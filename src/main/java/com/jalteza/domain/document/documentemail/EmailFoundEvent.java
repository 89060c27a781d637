/*
 * Carries one DocumentEmail, built from an EmailFound integration message, to event consumers. It
 * can also derive a VersionDescriptor from that email's raw properties.
 */
package com.jalteza.domain.document.documentemail;

import com.jalteza.domain.document.documentfile.EncodingException;
import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;

import java.util.Map;

/**
 * Instances of this class represent the information from an email search integration event
 */
public class EmailFoundEvent extends DispatchableEvent {
	private DocumentEmail documentEmail;
	
	public EmailFoundEvent(Context context, DocumentEmail documentEmail) {
		super(context);
		this.documentEmail = documentEmail;
	}
	
	public DocumentEmail getDocumentEmail() {
		return documentEmail;
	}
    
    public VersionDescriptor getVersionDescriptor() throws ApplicationException {
    	try {
    		// The cast means this works only for DocumentEmailImpl instances, such as the store
    		// creates. An EncodingException from building the descriptor is rethrown wrapped in an
    		// ApplicationException.
    		Map propertiesMap = ((DocumentEmailImpl)documentEmail).getEmailMessageData().getProperties();
    		return new VersionDescriptor(propertiesMap);
    	}catch(com.jalteza.domain.document.documentfile.EncodingException e){
    		throw new ApplicationException(e);
    	}
    }
}
