/*
 * Declares how IdentityDTO objects are built: local and server overloads wrap an existing
 * Identifier, while create overloads take a freshly generated one. In IdentityDTOFactoryImpl, all
 * but the identifier-only overload require an email and fill missing names from it.
 */
package com.jalteza.domain.identity.dto;

import com.jalteza.domain.dto.DTOFactory;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;

public interface IdentityDTOFactory extends DTOFactory
{
    /**
     * Skips the email check, leaving email, label and short name unset, and sets the fingerprint
     * to FINGERPRINT_UNKNOWN.
     */
    public IdentityDTO createLocalRepresentation(Identifier identifier)
        throws ApplicationException;
        
    public IdentityDTO createLocalRepresentation(Identifier identifier, String email)
        throws ApplicationException;
    
    public IdentityDTO createLocalRepresentation(Identifier identifier, String email, String displayName)
        throws ApplicationException;
    
    public IdentityDTO createLocalRepresentation(Identifier identifier, String email, String displayName, String shortName)
        throws ApplicationException;
    
    /**
     * Without a status argument, status is stored as null.
     */
    public IdentityDTO createLocalRepresentation(Identifier identifier, int fingerprint, String email, String displayName, String shortName)
        throws ApplicationException;
    
    public IdentityDTO createLocalRepresentation(Identifier identifier, int fingerprint, String email, String displayName, String shortName, String status)
        throws ApplicationException;
    
    /**
     * Each server overload builds the same object as the local one with the same arguments; the
     * license-key variant sets the key afterwards.
     */
    public IdentityDTO createServerRepresentation(Identifier identifier, String email)
        throws ApplicationException;
    
    public IdentityDTO createServerRepresentation(Identifier identifier, String email, String displayName)
        throws ApplicationException;
    
    public IdentityDTO createServerRepresentation(Identifier identifier, String email, String displayName, String shortName)
        throws ApplicationException;
    
    public IdentityDTO createServerRepresentation(Identifier identifier, String email, String displayName, String shortName, String licenseKey)
        throws ApplicationException;
    
    /**
     * These obtain a new identifier from createId in DTOFactoryImpl.
     */
    public IdentityDTO create(String email)
        throws ApplicationException;
    
    public IdentityDTO create(String email, String display)
        throws ApplicationException;
    
    public IdentityDTO create(String email, String display, String shortName)
        throws ApplicationException;
    
    public IdentityDTO create(String email, String display, String shortName, String licenseKey)
        throws ApplicationException;
}
