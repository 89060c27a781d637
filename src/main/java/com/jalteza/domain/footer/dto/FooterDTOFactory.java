/*
 * Creates footer transfer objects from their field values.
 */
package com.jalteza.domain.footer.dto;

import com.jalteza.domain.dto.DTOFactory;

public interface FooterDTOFactory extends DTOFactory
{
    FooterDTO create(int sequence, String label, long timestamp, String category, String payload);
}
