/*
 * Builds member DTOs that tie a content item to a group, giving each a fresh identifier from the
 * inherited createId. It also reports to the DTO framework which factory interface, repository and
 * DTO class it pairs with.
 */
package com.jalteza.domain.group.dto;

import com.jalteza.domain.dto.DTOContext;
import com.jalteza.domain.dto.DTOFactoryImpl;
import com.jalteza.infrastructure.identifier.Identifier;

public class MemberDTOFactoryImpl extends DTOFactoryImpl implements MemberDTOFactory {

    //
    // Constructor
    //
    public MemberDTOFactoryImpl(DTOContext context) {
        super(context);
    }


    //
    // Inherited abstract methods.
    //
    public Class getDTOFactoryClass() {
        return MemberDTOFactory.class;
    }

    public Class getRepositoryClass() {
        return MemberDTORepository.class;
    }

    /**
     * The registration key is the factory interface, the same value getDTOFactoryClass returns.
     */
    public Class getRegistrationKey() {
        return MemberDTOFactory.class;
    }

    public Class getDTOClass() {
        return MemberDTO.class;
    }

    public MemberDTO create(Identifier groupId, int contentType, Identifier contentId) {
        return new MemberDTOImpl(createId(), groupId, contentType, contentId);
    }

    /**
     * The three-argument overload differs only in leaving the sequence at 0.
     */
    public MemberDTO create(Identifier groupId, int contentType, Identifier contentId, int sequence) {
        return new MemberDTOImpl(createId(), groupId, contentType, contentId, sequence);
    }
}
