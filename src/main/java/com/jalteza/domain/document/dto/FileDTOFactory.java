package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOFactory;

/**
 * Factory for data file objects.
 * 
 */
public interface FileDTOFactory extends DTOFactory {
}
