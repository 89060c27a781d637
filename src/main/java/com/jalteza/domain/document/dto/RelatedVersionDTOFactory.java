/*
 * Contract for building RelatedVersionDTOs from contributor and derived document and version
 * identifiers, with an optional category in the second overload.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOFactory;
import com.jalteza.infrastructure.identifier.Identifier;

public interface RelatedVersionDTOFactory extends DTOFactory {
    RelatedVersionDTO create(Identifier contributorDocumentId, Identifier contributorVersionId, Identifier derivedDocumentId, Identifier derivedVersionId);

    RelatedVersionDTO create(Identifier contributorDocumentId, Identifier contributorVersionId, Identifier derivedDocumentId, Identifier derivedVersionId, String category);
}
