/*
 * Marker type for the group DTO repository; it adds nothing to DTORepository.
 */
package com.jalteza.domain.group.dto;

import com.jalteza.domain.dto.DTORepository;

public interface GroupDTORepository extends DTORepository {
    
}
