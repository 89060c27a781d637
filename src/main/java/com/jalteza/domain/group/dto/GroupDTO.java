/*
 * Describes the persisted form of a group: the two category values, one field descriptor per
 * stored column, and the sequence and expanded accessors. The descriptors carry column sizes,
 * foreign-key targets and index choices. FIELD_DESCRIPTORS collects them in one fixed order.
 */
package com.jalteza.domain.group.dto;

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

public interface GroupDTO extends CategoryDTO {

    /**
     * Category value for project groups, set by GroupDTOFactoryImpl.createProject.
     */
    public final static String CATEGORY_PROJECT = "PROJECT";

    /**
     * Category value for MRU groups, set by GroupDTOFactoryImpl.createMRU; both values fit well
     * within the 20-character CATEGORY column.
     */
    public final static String CATEGORY_MRU = "MRU";
    
    public final static PrimaryKeyFieldDescriptor ID =
            new PrimaryKeyFieldDescriptor();

    public final static SequenceFieldDescriptor SEQUENCE_NUMBER =
            new SequenceFieldDescriptor();
    
    /**
     * Both identity columns point at IdentityDTO, so the creator and the last changer are stored
     * as identity references rather than names.
     */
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
    
    /**
     * Labels longer than 256 characters do not fit this column.
     */
    public final static StringFieldDescriptor LABEL =
            new StringFieldDescriptor(256);

    /**
     * SEQUENCE and IS_EXPANDED pass IndexDescriptor.NONE explicitly; the other descriptors use
     * their constructors' defaults.
     */
    public final static IntFieldDescriptor SEQUENCE =
            new IntFieldDescriptor(IndexDescriptor.NONE);

    public final static BooleanFieldDescriptor IS_EXPANDED =
        new BooleanFieldDescriptor(IndexDescriptor.NONE);
    
    /**
     * Holds all eleven descriptors declared above, in declaration order; a descriptor declared but
     * left out of this array does not appear in the list.
     */
    public final static FieldDescriptor[] FIELD_DESCRIPTORS = new FieldDescriptor[] {
        ID, SEQUENCE_NUMBER, CREATED_IDENTITY_ID, CHANGED_IDENTITY_ID,
        CREATED_TIMESTAMP, CHANGED_TIMESTAMP, STATUS, CATEGORY, LABEL,
        SEQUENCE, IS_EXPANDED
    };
        
    int getSequence();

    void setSequence(int sequence);

    boolean isExpanded();

    void setIsExpanded(boolean _isExpanded);

}
