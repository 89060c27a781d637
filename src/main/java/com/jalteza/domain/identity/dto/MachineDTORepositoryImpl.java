package com.jalteza.domain.identity.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTORepositoryImpl;

import org.apache.log4j.Logger;

public class MachineDTORepositoryImpl extends DTORepositoryImpl
     implements MachineDTORepository
{
    private static final Logger logger = Logger.getLogger(MachineDTORepositoryImpl.class);
    
    /** The name of this repository. */
    private final static String REPOSITORY_NAME = "MachineDTORepository";
    
    public MachineDTORepositoryImpl(DTOContext context) {
        super(context);
    }
    
    /** 
        What type of instance will be used as the key upon injection.
    */
    public Class getRegistrationKey()
    {
        return MachineDTORepository.class;
    }

    /**
     * This must name the factory whose getRepositoryClass returns MachineDTORepository.
     */
    public Class getFactoryClass()
    {
        return MachineDTOFactory.class;
    }
    
    /**
     * The local machine lives in this field only and is null until setLocalMachine is called.
     */
    private MachineDTO localMachine;
    public void setLocalMachine(MachineDTO machine) {
        this.localMachine = machine;
    }
    public MachineDTO getLocalMachine() {
        return this.localMachine;
    }
    
    /** @return The name of this repository. */
    public String getName() { return REPOSITORY_NAME; }
}
