/*
 * Describes the persisted form of a group member as a link row. The row carries a group foreign
 * key, an integer content type and a content foreign key. It also has the same created and changed
 * identity, timestamp, status, category and label columns as GroupDTO, plus its own sequence and
 * expanded state. FIELD_DESCRIPTORS lists all fourteen columns in declaration order.
 */
package com.jalteza.domain.group.dto;

import com.jalteza.domain.document.dto.DocumentDTO;
import com.jalteza.domain.dto.BooleanFieldDescriptor;
import com.jalteza.domain.dto.CategoryDTO;
import com.jalteza.domain.dto.ForeignKeyFieldDescriptor;
import com.jalteza.domain.dto.IntFieldDescriptor;
import com.jalteza.domain.dto.LongFieldDescriptor;
import com.jalteza.domain.dto.PrimaryKeyFieldDescriptor;
import com.jalteza.domain.dto.SequenceFieldDescriptor;
import com.jalteza.domain.dto.StringFieldDescriptor;
import com.jalteza.domain.identity.dto.IdentityDTO;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.dto.IndexDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;

public interface MemberDTO extends CategoryDTO {

    /**
     * Content-type codes 0, 1 and 2 stored in CONTENT_TYPE; all three share the single CONTENT_ID
     * column, so this code is what distinguishes document, OS file and email rows.
     */
    public final static int DOCUMENT_CONTENT_TYPE = 0;
    
    public final static int OSFILE_CONTENT_TYPE = 1;
	
	public final static int EMAIL_CONTENT_TYPE = 2;
    
    public final static PrimaryKeyFieldDescriptor ID =
            new PrimaryKeyFieldDescriptor();

    public final static SequenceFieldDescriptor SEQUENCE_NUMBER =
            new SequenceFieldDescriptor();
    
    public final static ForeignKeyFieldDescriptor CREATED_IDENTITY_ID =
        new ForeignKeyFieldDescriptor(IdentityDTO.class);

    public final static ForeignKeyFieldDescriptor CHANGED_IDENTITY_ID =
        new ForeignKeyFieldDescriptor(IdentityDTO.class);

    public final static LongFieldDescriptor CREATED_TIMESTAMP =
            new LongFieldDescriptor();

    public final static LongFieldDescriptor CHANGED_TIMESTAMP =
            new LongFieldDescriptor();
            
    public final static StringFieldDescriptor STATUS =
            new StringFieldDescriptor(20);

    public final static StringFieldDescriptor CATEGORY =
            new StringFieldDescriptor(20);
    
    public final static StringFieldDescriptor LABEL =
            new StringFieldDescriptor(256);

    /**
     * Points at GroupDTO; its trailing flag is true, while CONTENT_ID passes false in the same
     * position.
     */
    public final static ForeignKeyFieldDescriptor GROUP_ID =
            new ForeignKeyFieldDescriptor(false, GroupDTO.class, true);
    
    /**
     * Uses the no-argument IntFieldDescriptor constructor, unlike SEQUENCE, which passes
     * IndexDescriptor.NONE.
     */
    public final static IntFieldDescriptor CONTENT_TYPE =
        new IntFieldDescriptor();

    /**
     * Names DocumentDTO as its target for every row, so the target class alone does not show the
     * kind of content; CONTENT_TYPE does.
     */
    public final static ForeignKeyFieldDescriptor CONTENT_ID =
        new ForeignKeyFieldDescriptor(false, DocumentDTO.class, false);

    public final static IntFieldDescriptor SEQUENCE =
            new IntFieldDescriptor(IndexDescriptor.NONE);

    public final static BooleanFieldDescriptor IS_EXPANDED =
        new BooleanFieldDescriptor(IndexDescriptor.NONE);
    
    /**
     * The first nine entries match GroupDTO's array; the three link columns GROUP_ID, CONTENT_TYPE
     * and CONTENT_ID follow, and SEQUENCE and IS_EXPANDED come last.
     */
    public final static FieldDescriptor[] FIELD_DESCRIPTORS = new FieldDescriptor[] {
        ID, SEQUENCE_NUMBER, CREATED_IDENTITY_ID, CHANGED_IDENTITY_ID,
        CREATED_TIMESTAMP, CHANGED_TIMESTAMP, STATUS, CATEGORY, LABEL,
        GROUP_ID, CONTENT_TYPE, CONTENT_ID, SEQUENCE, IS_EXPANDED
    };

    Identifier getGroupId();
    
    void setGroupId(Identifier groupId);

    int getContentType();
    
    void setContentType(int contentType);

    Identifier getContentId();
    
    void setContentId(Identifier contentId);

    int getSequence();
    
    void setSequence(int sequence);
    
    boolean isExpanded();
    
    void setIsExpanded(boolean _isExpanded);

}
