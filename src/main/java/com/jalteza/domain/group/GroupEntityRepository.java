/*
 * Looks up persisted group entities by identifier or by label, lists the project groups, and
 * returns the MRU group as one entity.
 */
package com.jalteza.domain.group;

import com.jalteza.domain.entity.EntityRepository;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.List;

public interface GroupEntityRepository extends EntityRepository {
	
    GroupEntity find(Identifier groupId);

    GroupEntity find(String label);
    
    List findProjects();

    GroupEntity findMRU();
	
}
