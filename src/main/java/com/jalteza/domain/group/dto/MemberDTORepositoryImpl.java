/*
 * Repository for member DTOs. It adds nothing to DTORepositoryImpl beyond naming its registration
 * key, its paired factory interface and a fixed repository name.
 */
package com.jalteza.domain.group.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTORepositoryImpl;

import org.apache.log4j.Logger;

/**
 * MemberDTORepositoryImpl. Repository for MemberDTO objects.
 */
public class MemberDTORepositoryImpl extends DTORepositoryImpl
        implements MemberDTORepository
{
    public MemberDTORepositoryImpl(DTOContext context) {
        super(context);
    }

    // Inherited from DTORepositoryImpl
    public Class getRegistrationKey() {
        // This matches the class that MemberDTOFactoryImpl.getRepositoryClass returns.
        return MemberDTORepository.class;
    }

    public Class getFactoryClass() {
        return MemberDTOFactory.class;
    }

    public String getName() {
        return REPOSITORY_NAME;
    }


    //
    // Variables.
    //
    private static final String REPOSITORY_NAME = "MemberDTORepository";
    private static final Logger logger = Logger.getLogger(MemberDTORepositoryImpl.class);
}
