/*
 * Creates group entities from a label, either as a project or as an MRU group.
 */
package com.jalteza.domain.group;

import com.jalteza.domain.entity.EntityFactory;

public interface GroupEntityFactory extends EntityFactory {
	
    GroupEntity createProject(String label);
    
	GroupEntity createMRU(String label);
	
}
