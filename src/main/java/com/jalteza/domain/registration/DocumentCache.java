package com.jalteza.domain.registration;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.List;

/**
 * Interface DocumentCache is the central component for creating or retrieving document caches to use during domain
 * model object registration.
 *
 */
public interface DocumentCache
{
    /**
     * Creates a new document cache in the registration cache for the document entity.
     * @param documentEntityId the identifier of the document entity used to generate its document entity
     * @return the cache for the input {@link com.jalteza.domain.document.DocumentEntity}
     */
    DocumentEntity create(Identifier documentEntityId);

    /**
     * Finds an existing document cache in the registration cache corresponding to the
     * specified input id.
     * @param documentEntityId the identifier of the document entity used to create the document cache
     * @return a cache for the document entity or null if none was found
     */
    DocumentEntity find(Identifier documentEntityId);
    
    /**
     * Retrieves a (Sorted) list of versions for the specified document entity id
     * @param documentEntityId the identifier of the document entity
     * @return List of document entities
     */
    List getVersions(Identifier documentEntityId);
}
