/*
 * Adds to a DTO repository a get and set pair for one local MachineDTO.
 */
package com.jalteza.domain.identity.dto;

import com.jalteza.domain.dto.DTORepository;

public interface MachineDTORepository extends DTORepository
{
    public void setLocalMachine(MachineDTO machine);
    public MachineDTO getLocalMachine();
}
