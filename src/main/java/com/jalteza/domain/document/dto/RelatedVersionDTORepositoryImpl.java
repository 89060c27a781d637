package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTORepositoryImpl;

import org.apache.log4j.Logger;

/**
 * RelatedVersionDTORepositoryImpl is implementation of RelatedVersionDTORepository.
 *
 */
public class RelatedVersionDTORepositoryImpl extends DTORepositoryImpl implements RelatedVersionDTORepository
{
    private static final Logger logger = Logger.getLogger(RelatedVersionDTORepositoryImpl.class);

    private static final String REPOSITORY_NAME = "RelatedVersionDTORepository";

    public RelatedVersionDTORepositoryImpl(DTOContext dtoContext)
    {
        super(dtoContext);
    }

    /**
     * Gets DTO repository class.
     *
     * @return the repository interface class
     */
    public Class getRegistrationKey()
    {
        // Instances are registered under this interface class, not under the implementation class.
        return RelatedVersionDTORepository.class;
    }

    /**
     * Get factory class which is associated to this repository.
     *
     * @return the factory interface class
     */
    public Class getFactoryClass()
    {
        // Pairs this repository with the RelatedVersionDTO factory interface.
        return RelatedVersionDTOFactory.class;
    }

    /**
     * Get name of this repository.
     *
     * @return name of this repository
     */
    public String getName()
    {
        // A fixed name that matches the simple name of the interface.
        return REPOSITORY_NAME;
    }
}
