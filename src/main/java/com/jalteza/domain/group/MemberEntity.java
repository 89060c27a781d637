/*
 * Declares a membership record that ties one group to one piece of content. It holds each side
 * both as an identifier and as a resolved object, along with a content-type code, an ordering
 * sequence and an expanded flag. The isContentType tests classify the linked content by kind.
 */
package com.jalteza.domain.group;

import com.jalteza.domain.entity.CategoryEntity;
import com.jalteza.domain.entity.Entity;
import com.jalteza.infrastructure.identifier.Identifier;

public interface MemberEntity extends CategoryEntity {

    int getSequence();
    
    void setSequence(int sequence);
    
    boolean isExpanded();
    
    void setIsExpanded(boolean _isExpanded);
    
    Identifier getGroupId();

    void setGroupId(Identifier groupId);
    
    GroupEntity getGroup();

    void setGroup(GroupEntity group);

    int getContentType();

    void setContentType(int contentType);

    Identifier getContentId();

    void setContentId(Identifier contentId);

    Entity getContent();

    void setContent(Entity content);

    boolean isContentTypeDocument();

    boolean isContentTypeOsFile();
	
	boolean isContentTypeEmail();
	
}
