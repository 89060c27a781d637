/*
 * Declares ways to build a MachineDTO from a public key and label, optionally adding schema
 * version strings and the local flag.
 */
package com.jalteza.domain.identity.dto;

import com.jalteza.domain.dto.DTOFactory;
import com.jalteza.infrastructure.identifier.Identifier;

public interface MachineDTOFactory extends DTOFactory
{
    public MachineDTO create(byte[] publicKey, String label);
    public MachineDTO create(byte[] publicKey, String label,
                             String schemaMajorVersion,
                             String schemaMinorVersion,
                             String schemaPatchVersion,
                             boolean isLocal);
    /**
     * Takes an existing identifier rather than generating one.
     */
    public MachineDTO createServerRepresentation(Identifier id, byte[] publicKey, String label);
}
