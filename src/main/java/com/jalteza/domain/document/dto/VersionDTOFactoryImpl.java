/*
 * Builds VersionDTOImpl objects within a DTO context and names the interface, DTO class and
 * repository class it is registered under. Each create method first checks whether the author is
 * the context's local identity and passes that one answer as both the acknowledged and the
 * acknowledged-available flag. A version authored by the local identity therefore starts
 * acknowledged, while any other author's version starts with both flags false.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTOFactoryImpl;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.ObjectUtils;

public class VersionDTOFactoryImpl extends DTOFactoryImpl implements VersionDTOFactory
{
    public VersionDTOFactoryImpl(DTOContext dtoContext)
    {
        super(dtoContext);
    }

    public Class getRegistrationKey()
    {
        return VersionDTOFactory.class;
    }

    public Class getDTOClass()
    {
        return VersionDTO.class;
    }

    public Class getRepositoryClass()
    {
        return VersionDTORepository.class;
    }

    /**
     * No sequence is passed, so the seven-argument VersionDTOImpl constructor leaves the sequence
     * at 0.
     */
    public VersionDTO create(String title, Identifier documentId, Identifier authorId, Identifier versionParentId)
    {
        boolean isVersionAcknowledged = isAuthorLocalAuthor( authorId );

        return new VersionDTOImpl(createId(),
                                  title,
                                  documentId,
                                  authorId,
                                  versionParentId,
                                  isVersionAcknowledged,
                                  isVersionAcknowledged);

    }

    public VersionDTO create(String title, Identifier documentId, Identifier authorId, Identifier versionParentId, int sequence)
    {
        boolean isVersionAcknowledged = isAuthorLocalAuthor( authorId );

        return new VersionDTOImpl(createId(),
                                  title,
                                  documentId,
                                  authorId,
                                  versionParentId,
                                  sequence,
                                  isVersionAcknowledged,
                                  isVersionAcknowledged);

    }

    /**
     * Differs from the method above only in taking the id from the caller instead of createId.
     */
    public VersionDTO create(Identifier id, String title, Identifier documentId, Identifier authorId, Identifier versionParentId, int sequence)
    {
        boolean isVersionAcknowledged = isAuthorLocalAuthor( authorId );

        return new VersionDTOImpl(id,
                                  title,
                                  documentId,
                                  authorId,
                                  versionParentId,
                                  sequence,
                                  isVersionAcknowledged,
                                  isVersionAcknowledged);

    }

    /**
     * Whether the given author is the local identity of the context.
     */
    private boolean isAuthorLocalAuthor(Identifier authorId)
    {
        // The context value is cast to Identifier, so a value of another type under the key
        // LOCAL_IDENTITY_ID throws ClassCastException here.
        Identifier localIdentityId = (Identifier) getContext().get( "LOCAL_IDENTITY_ID" );
        return ObjectUtils.equals( authorId, localIdentityId );
    }
}
