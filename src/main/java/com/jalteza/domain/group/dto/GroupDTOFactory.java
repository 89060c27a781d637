/*
 * Creates group DTOs from a label, as either a project or an MRU group.
 */
package com.jalteza.domain.group.dto;

import com.jalteza.domain.dto.DTOFactory;

public interface GroupDTOFactory extends DTOFactory {

    GroupDTO createProject(String label);

    GroupDTO createMRU(String label);

}
