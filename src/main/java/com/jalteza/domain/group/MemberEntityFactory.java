/*
 * Creates member entities that link a group identifier to content given by a type code and an
 * identifier.
 */
package com.jalteza.domain.group;

import com.jalteza.domain.entity.EntityFactory;
import com.jalteza.infrastructure.identifier.Identifier;

public interface MemberEntityFactory extends EntityFactory {
	
    MemberEntity create(Identifier groupId, int contentType, Identifier contentId);

    /**
     * Same as the three-argument form, but the caller also supplies the ordering sequence.
     */
    MemberEntity create(Identifier groupId, int contentType, Identifier contentId, int sequence);
	
}
