/*
 * Interface that OsFileDTORepositoryImpl registers under; it adds nothing to DTORepository.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTORepository;

public interface OsFileDTORepository extends DTORepository {
}
