package com.jalteza.domain.identity.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTOFactoryImpl;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * <p>DTO factory for IdentityDTO instances.</p>
 */
public class IdentityDTOFactoryImpl extends DTOFactoryImpl implements IdentityDTOFactory
{
    /**
     * <p>Construct an instance.</p>
     * 
     * @param dtoContext the context in which this factory is resolved.
     */
    public IdentityDTOFactoryImpl(DTOContext dtoContext)
    {
        super(dtoContext);
    }
    
    /*package protected*/ static Class identityDTOFactoryClass;
    /**
     * <p>Return the service provider registration key.</p>
     * 
     * <p>The class returned may be either the interface for which the service provider implements
     * or the concrete implementation of the service provider.</p>
     * 
     * @return Returns the service provider registration key.
     */
    public Class getRegistrationKey()
    {
        // The Class is resolved lazily and cached without synchronization. Concurrent first calls
        // may each look it up, but they store the same Class. If the interface cannot be loaded,
        // NoClassDefFoundError is thrown.
        return identityDTOFactoryClass == null ? (identityDTOFactoryClass = IdentityDTOClassLookup.classForName("com.jalteza.domain.identity.dto.IdentityDTOFactory")) : identityDTOFactoryClass;
    }
    
    /*package protected*/ static Class identityDTOClass;
    /**
     * <p>Return the DTO class for this factory.</p>
     * 
     * @return Returns the DTO class for this factory.
     */
    public Class getDTOClass()
    {
        return identityDTOClass == null ? (identityDTOClass = IdentityDTOClassLookup.classForName("com.jalteza.domain.identity.dto.IdentityDTO")) : identityDTOClass;
    }
    
    /*package protected*/ static Class identityDTORepositoryClass;
    /**
     * <p>Return the repository class for this factory.</p>
     * 
     * @return Returns the repository class for this factory.
     */
    public Class getRepositoryClass()
    {
        return identityDTORepositoryClass == null ? (identityDTORepositoryClass = IdentityDTOClassLookup.classForName("com.jalteza.domain.identity.dto.IdentityDTORepository")) : identityDTORepositoryClass;
    }
    
    /**
     * <p>Create a local representation of a IdentityDTO.</p>
     * 
     * @param identifier 
     * @return Returns a new local representation of a IdentityDTO.
     */
    public IdentityDTO createLocalRepresentation(Identifier identifier)
        throws ApplicationException
    {
        // This goes through the identifier-only constructor, so the email is left null and no
        // short name or label is derived. The fingerprint is set to FINGERPRINT_UNKNOWN so it is
        // not left at 0.
        IdentityDTO identityDTO = new IdentityDTOImpl(identifier);
        identityDTO.setFingerprint(IdentityDTO.FINGERPRINT_UNKNOWN);
        return identityDTO;
    }
    
    /**
     * A null email is rejected by the constructor's Verify.argument check. The fingerprint stays
     * at 0.
     */
    public IdentityDTO createLocalRepresentation(Identifier identifier, String email)
        throws ApplicationException
    {
        return new IdentityDTOImpl(identifier, email);
    }
    
    public IdentityDTO createLocalRepresentation(Identifier identifier, String email, String displayName)
        throws ApplicationException
    {
        return new IdentityDTOImpl(identifier, email, displayName);
    }
    
    public IdentityDTO createLocalRepresentation(Identifier identifier, String email, String displayName, String shortName)
        throws ApplicationException
    {
        return new IdentityDTOImpl(identifier, email, displayName, shortName);
    }
    
    public IdentityDTO createLocalRepresentation(Identifier identifier, int fingerprint, String email, String displayName, String shortName)
        throws ApplicationException
    {
        // The status is passed as null here, as it is by every constructor that has no status
        // argument.
        return new IdentityDTOImpl(identifier, fingerprint, email, displayName, shortName, null);
    }
    
    public IdentityDTO createLocalRepresentation(Identifier identifier, int fingerprint, String email, String displayName, String shortName, String status)
        throws ApplicationException
    {
        return new IdentityDTOImpl(identifier, fingerprint, email, displayName, shortName, status);
    }
    
    public IdentityDTO createServerRepresentation(Identifier identifier, String email)
        throws ApplicationException
    {
        return new IdentityDTOImpl(identifier, email);
    }
    
    public IdentityDTO createServerRepresentation(Identifier identifier, String email, String displayName)
        throws ApplicationException
    {
        return new IdentityDTOImpl(identifier, email, displayName);
    }
    
    public IdentityDTO createServerRepresentation(Identifier identifier, String email, String displayName, String shortName)
        throws ApplicationException
    {
        return new IdentityDTOImpl(identifier, email, displayName, shortName);
    }
    
    public IdentityDTO createServerRepresentation(Identifier identifier, String email, String displayName, String shortName, String licenseKey)
        throws ApplicationException
    {
        // The fifth constructor argument is the status, not the license key. The status is passed
        // as null, and the key is set afterwards because no constructor takes it.
        IdentityDTO identityDTO = new IdentityDTOImpl(identifier, email, displayName, shortName, null);
        identityDTO.setLicenseKey(licenseKey);
        return identityDTO;
    }
    
    /**
     * <p>Create a new IdentityDTO.</p>
     * 
     * @param email the email address for this identity.
     * @return Returns an initialized IdentityDTO.
     */
    public IdentityDTO create(String email)
        throws ApplicationException
    {
        // createId, inherited from DTOFactoryImpl, supplies the identifier. A null email still
        // causes the constructor to fail.
        return new IdentityDTOImpl(createId(), email);
    }
    
    public IdentityDTO create(String email, String displayName)
        throws ApplicationException
    {
        return new IdentityDTOImpl(createId(), email, displayName);
    }
    
    public IdentityDTO create(String email, String displayName, String shortName)
        throws ApplicationException
    {
        return new IdentityDTOImpl(createId(), email, displayName, shortName);
    }
    
    public IdentityDTO create(String email, String displayName, String shortName, String licenseKey)
        throws ApplicationException
    {
        // As in createServerRepresentation, the status is null and the license key is set after
        // construction.
        IdentityDTO identityDTO = new IdentityDTOImpl(createId(), email, displayName, shortName, null);
        identityDTO.setLicenseKey(licenseKey);
        return identityDTO;
    }
}
