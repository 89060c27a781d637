package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTORepository;

/**
 * Repository of VersionDTO objects.
 *
 */
public interface VersionDTORepository extends DTORepository {
}
