package com.jalteza.domain.registration;

import com.jalteza.infrastructure.identifier.Identifier;

import java.util.Date;

/**
 * Adds the master document id to DescriptorVersion; getAuthorId and getCreationTime repeat methods
 * already declared there.
 */
public interface DescriptorCurrentVersion
    extends DescriptorVersion
{
    /**
     * Returns the identifier of the master document.
     * 
     * @return the identifier of the master document version.
     */
    Identifier getMasterDocumentId();

    /**
     * Returns the identifier of the document owner who authored this version.
     * 
     * @return the identifier of the document owner.
     */
    Identifier getAuthorId();

    /**
     * Returns the time this descriptor version was created.
     * 
     * @return the time this descriptor version was created.
     */
    Date getCreationTime();
}
