/*
 * Creates member DTOs that link a group identifier to content given by a type code and an
 * identifier.
 */
package com.jalteza.domain.group.dto;

import com.jalteza.domain.dto.DTOFactory;
import com.jalteza.infrastructure.identifier.Identifier;

public interface MemberDTOFactory extends DTOFactory {

    MemberDTO create(Identifier groupId, int contentType, Identifier contentId);

    /**
     * Same as the three-argument form, but the caller also supplies the ordering sequence.
     */
    MemberDTO create(Identifier groupId, int contentType, Identifier contentId, int sequence);

}
