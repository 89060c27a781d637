package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTORepository;

/**
 * Repository for file activity aggregation objects.
 * 
 */
public interface FileActivityDTORepository extends DTORepository {
}
