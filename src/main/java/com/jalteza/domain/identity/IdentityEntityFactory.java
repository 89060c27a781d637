/*
 * Declares the ways to build identity records, grouped by source. Local representations and server
 * representations are both keyed by an Identifier; the server group always takes an email and may
 * add a license key and names. Plain creation starts from an email when nothing comes from the
 * server, and every overload declares ApplicationException.
 */
package com.jalteza.domain.identity;

import com.jalteza.domain.entity.EntityFactory;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;

public interface IdentityEntityFactory extends EntityFactory
{
    public final static String UNKNOWN_IDENTITY = "UNKNOWN IDENTITY";
    /**
     * Standard Java system property holding the operating-system account name.
     */
    public static final String EXTERNAL_IDENTITY_PROPERTY_KEY = "user.name";
    /**
     * Application-specific property key, kept separate from the standard user.name.
     */
    public static final String COMMANDLINE_IDENTITY_PROPERTY_KEY = "application.user.name";

    // -- bare identity for local machine

    public IdentityEntity createLocalRepresentation(Identifier identifier) throws ApplicationException;

    public IdentityEntity createLocalRepresentation(Identifier identifier, String name) throws ApplicationException;

    public IdentityEntity createLocalRepresentation(Identifier identifier, String name, String email) throws ApplicationException;

    public IdentityEntity createLocalRepresentation(Identifier identifier, String name, String email, String displayName) throws ApplicationException;

    /**
     * The only overload taking a status and a license key; status is a raw int whose encoding the
     * implementation defines.
     */
    public IdentityEntity createLocalRepresentation(Identifier identifier, int status, String name, String email, String licenseKey, String displayName) throws ApplicationException;

    // -- bare/partial representation from server
    
    public IdentityEntity createServerRepresentation(Identifier identifier, String email) throws ApplicationException;
    
    public IdentityEntity createServerRepresentation(Identifier identifier, String email, String licenseKey) throws ApplicationException;

    public IdentityEntity createServerRepresentation(Identifier identifier, String email, String licenseKey, String displayName) throws ApplicationException;
    
    /**
     * Unlike the shorter server overloads, this one also takes a name, placed before the email.
     */
    public IdentityEntity createServerRepresentation(Identifier identifier, String name, String email, String licenseKey, String displayName) throws ApplicationException;

    // created when identity is not pulled from server
    
    public IdentityEntity create(String email) throws ApplicationException;

    public IdentityEntity create(String email, String name) throws ApplicationException;   
    
    public IdentityEntity create(String email, String name, String licenseKey) throws ApplicationException;

    public IdentityEntity create(String email, String name, String licenseKey, String displayName) throws ApplicationException;
}
