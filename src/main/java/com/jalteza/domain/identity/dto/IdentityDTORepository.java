package com.jalteza.domain.identity.dto;

import com.jalteza.domain.dto.DTORepository;

/**
 * <p>A repository for IdentityDTO instance.</p>
 */
public interface IdentityDTORepository extends DTORepository
{
}
