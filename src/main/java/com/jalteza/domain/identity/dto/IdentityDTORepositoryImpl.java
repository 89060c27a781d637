package com.jalteza.domain.identity.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTORepositoryImpl;
import com.jalteza.infrastructure.cache.CacheManager;

import org.apache.log4j.Logger;

public class IdentityDTORepositoryImpl extends DTORepositoryImpl implements IdentityDTORepository, CacheManager
{
    /**
     * <p>Construct an instance.</p>
     * 
     * @param dtoContext the context in which this repository is resolved.
     */

    public IdentityDTORepositoryImpl(DTOContext dtoContext)
    {
        super(dtoContext);
    }

    /*package protected*/ static Class identityDTORepositoryClass;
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
        // The Class is cached lazily, as in IdentityDTOFactoryImpl. Concurrent first calls may
        // each repeat the lookup.
        return identityDTORepositoryClass == null ? (identityDTORepositoryClass = IdentityDTOClassLookup.classForName("com.jalteza.domain.identity.dto.IdentityDTORepository")) : identityDTORepositoryClass;
    }

    /*package protected*/ static Class identityDTOFactoryClass;
    /**
     * <p>Return the corresponding factory class for this repository.</p>
     * 
     * @return Returns the corresponding factory class for this repository.
     */
    public Class getFactoryClass()
    {
        return identityDTOFactoryClass == null ? (identityDTOFactoryClass = IdentityDTOClassLookup.classForName("com.jalteza.domain.identity.dto.IdentityDTOFactory")) : identityDTOFactoryClass;
    }

    /**
     * <p>Returns the name of the repository.</p>
     *
     * @return Returns the name of the repository.
     */
    public String getName()
    {
        return REPOSITORY_NAME;
    }

    /*package protected*/ static Class identityDTORepositoryImplClass;
    /**
     * Static fields initialize in order, so identityDTORepositoryImplClass is still null here and
     * the lookup always runs. If it throws NoClassDefFoundError, initialization of this class
     * fails.
     */
    private static final Logger logger = Logger.getLogger(identityDTORepositoryImplClass == null ? (identityDTORepositoryImplClass = IdentityDTOClassLookup.classForName("com.jalteza.domain.identity.dto.IdentityDTORepositoryImpl")) : identityDTORepositoryImplClass);
    private static final String REPOSITORY_NAME = "IdentityDTORepository";
}
