/*
 * Declares three ways to create a VersionDTO: with a generated id and no sequence, with a
 * generated id and a given sequence, or with a caller-supplied id and sequence.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOFactory;
import com.jalteza.infrastructure.identifier.Identifier;

public interface VersionDTOFactory extends DTOFactory
{
    VersionDTO create(String title, Identifier documentId, Identifier authorId, Identifier versionParentId);
    VersionDTO create(String title, Identifier documentId, Identifier authorId, Identifier versionParentId, int sequence);
    VersionDTO create(Identifier id, String title, Identifier documentId, Identifier authorId, Identifier versionParentId, int sequence);
}
