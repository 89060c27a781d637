package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTORepository;

/**
 * Repository for data file objects.
 * 
 */
public interface FileDTORepository extends DTORepository {
}
