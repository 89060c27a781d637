/*
 * Contract for building OsFileDTOs, either tied to a version and document or as untracked files
 * with only a URI and timestamp.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.infrastructure.identifier.Identifier;

public interface OsFileDTOFactory extends FileDTOFactory {
    OsFileDTO create(Identifier versionId, Identifier documentId, String uri, long timestamp);

    OsFileDTO createUntrackedFile(String uri, long timestamp);
}
