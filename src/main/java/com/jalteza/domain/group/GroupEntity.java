/*
 * Declares the contract for a group: a category entity with an ordering sequence and an expanded
 * flag that holds member entities. Each member links the group to one piece of content. Content
 * can be added, removed, looked up and tested either by its kind or by its identifier. The add and
 * lookup methods return the MemberEntity that records the link. isCategoryProject and
 * isCategoryMRU report whether the group is a project or an MRU group.
 */
package com.jalteza.domain.group;

import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.entity.CategoryEntity;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.List;

public interface GroupEntity extends CategoryEntity {

    int getSequence();
    
    void setSequence(int sequence);
    
    boolean isExpanded();
    
    void setIsExpanded(boolean _isExpanded);
    
    List getMembers();
    
    List getMemberContents();
    
    /**
     * Each overload takes a different content kind and returns the member created for it, so a
     * caller can then set that member's sequence or expanded state.
     */
    MemberEntity addContent(DocumentEntity content);

    MemberEntity addContent(OsFileEntity content);
	
	MemberEntity addContent(EmailEntity content);
	
	MemberEntity addContent(FileEntity file);

    void removeContent(Identifier contentId);

    void removeContent(DocumentEntity doc);

    void removeContent(OsFileEntity osFile);
	
	void removeContent(EmailEntity email);
    
    boolean contains(DocumentEntity doc);

	boolean contains(FileEntity file);

    boolean contains(Identifier contentId);

    boolean isCategoryProject();

    boolean isCategoryMRU();

    MemberEntity getMember(Identifier contentId);

    MemberEntity getMember(DocumentEntity doc);

    MemberEntity getMember(OsFileEntity osFile);
	
	MemberEntity getMember(EmailEntity email);
	
	MemberEntity getMember(FileEntity file);

}
