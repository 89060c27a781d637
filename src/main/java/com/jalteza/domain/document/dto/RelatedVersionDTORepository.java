package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTORepository;

/**
 * Repository of RelatedVersionDTO objects.
 *
 */
public interface RelatedVersionDTORepository extends DTORepository {
}
