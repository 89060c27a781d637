/*
 * Declares three register overloads that take a version descriptor, either with a file entity,
 * with an email entity, or on its own.
 */
package com.jalteza.domain.registration;

import com.jalteza.domain.document.documentemail.DocumentEmail;
import com.jalteza.domain.document.documentfile.DocumentFile;

/**
 * Interface for the registration methods.
 */
public interface Registration {

	public void register( DocumentFile entity, VersionDescriptor versionDescriptor );
	
	public void register( DocumentEmail entity, VersionDescriptor versionDescriptor );	
	
    public void register( VersionDescriptor versionDescriptor );	
}
