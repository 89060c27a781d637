/*
 * Marker interface for the document repository; it adds nothing beyond DTORepository.
 */
package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTORepository;

public interface DocumentDTORepository extends DTORepository {

}
