/*
 * Marker type for the footer transfer-object repository.
 */
package com.jalteza.domain.footer.dto;

import com.jalteza.domain.dto.DTORepository;

public interface FooterDTORepository extends DTORepository
{
}
