/*
 * Finds member entities by their own identifier, by content identifier within one group or across
 * all groups, by group, by content object, or by a group and content pair.
 */
package com.jalteza.domain.group;

import com.jalteza.domain.entity.Entity;
import com.jalteza.domain.entity.EntityRepository;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.List;

public interface MemberEntityRepository extends EntityRepository {
	
    MemberEntity find(Identifier memberId);

    MemberEntity findByContentId(GroupEntity group, Identifier contentId);

    /**
     * Without a group this returns a List rather than one member, because the same content
     * identifier can match members of several groups.
     */
    List findByContentId(Identifier contentId);

    List find(GroupEntity group);

    List find(Entity content);

    MemberEntity find(GroupEntity group, Entity content);
	
}
