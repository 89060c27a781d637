package com.jalteza.domain.group.dto;

import com.jalteza.domain.dto.DTORepository;

/**
 * Marker type. It serves as the repository's registration key and as the factory's repository
 * class.
 */
public interface MemberDTORepository extends DTORepository {

    //
    // No methods right now.
    //

}
