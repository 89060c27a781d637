/*
 * Builds MachineDTOImpl instances for the MachineDTOFactory interface, drawing new identifiers
 * from the inherited createId, and reports the interface, DTO and repository classes that tie it
 * to MachineDTORepository.
 */
package com.jalteza.domain.identity.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTOFactoryImpl;
import com.jalteza.infrastructure.identifier.Identifier;

public class MachineDTOFactoryImpl extends DTOFactoryImpl implements MachineDTOFactory
{
    public MachineDTOFactoryImpl(DTOContext context) {
        super(context);
    }
    
    /** 
        What type of instance will be used as the key upon injection.
    */
    public Class getRegistrationKey()
    {
        return MachineDTOFactory.class;
    }
    
    public Class getDTOClass()
    {
        return MachineDTO.class;
    }
    
    public Class getRepositoryClass()
    {
        return MachineDTORepository.class;
    }
        
    public MachineDTO create(byte[] publicKey, String label) {
        // Each call draws a fresh identifier, so two calls with the same key and label yield
        // distinct machines.
        return new MachineDTOImpl(createId(), publicKey, label);
    }
    
    public MachineDTO create(byte[] publicKey, String label,
                             String schemaMajorVersion,
                             String schemaMinorVersion,
                             String schemaPatchVersion,
                             boolean isLocal)
    {
        return new MachineDTOImpl(createId(), publicKey, label,
                                  schemaMajorVersion, schemaMinorVersion, schemaPatchVersion,
                                  isLocal);        
    }
    
    public MachineDTO createServerRepresentation(Identifier id, byte[] publicKey, String label) {
        // Reuses the given identifier instead of calling createId; a null public key still fails
        // in the constructor's check.
        return new MachineDTOImpl(id, publicKey, label);
    }
}
