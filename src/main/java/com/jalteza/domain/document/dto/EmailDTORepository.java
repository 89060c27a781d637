package com.jalteza.domain.document.dto;

/**
 * A repository of the email DTOs.
 * 
 * @see EmailDTO
 */
public interface EmailDTORepository extends FileDTORepository
{
}
