/*
 * Describes the footer transfer object: its persisted fields, declared as field descriptors, and
 * the standard category names. FIELD_DESCRIPTORS lists all six descriptors in one fixed order, and
 * the accessors mirror those fields.
 */
package com.jalteza.domain.footer.dto;

import com.jalteza.domain.dto.IntFieldDescriptor;
import com.jalteza.domain.dto.LongFieldDescriptor;
import com.jalteza.domain.dto.PrimaryKeyFieldDescriptor;
import com.jalteza.domain.dto.StringFieldDescriptor;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.dto.IndexDescriptor;

public interface FooterDTO extends DataTransferObject
{
    PrimaryKeyFieldDescriptor ID = new PrimaryKeyFieldDescriptor();

    /**
     * Sequence values carry a unique index, so two footers cannot share one.
     */
    IntFieldDescriptor SEQUENCE = new IntFieldDescriptor(IndexDescriptor.UNIQUE);
    LongFieldDescriptor TIMESTAMP = new LongFieldDescriptor();
    /**
     * Category and label are sized to 20 characters; the payload allows 2048.
     */
    StringFieldDescriptor CATEGORY = new StringFieldDescriptor(20);
    StringFieldDescriptor LABEL = new StringFieldDescriptor(20);
    StringFieldDescriptor PAYLOAD = new StringFieldDescriptor(2048);

    /**
     * Canonical category names; FooterDTOImpl rewrites matching input to these exact values.
     */
    String HTML_CATEGORY = "HTML";
    String RTF_CATEGORY = "RTF";
    String TXT_CATEGORY = "TXT";
    
    /**
     * Order here is ID first, then SEQUENCE, TIMESTAMP, CATEGORY, LABEL and PAYLOAD.
     */
    FieldDescriptor[] FIELD_DESCRIPTORS = new FieldDescriptor[]
    {
        ID,
        SEQUENCE,
        TIMESTAMP,
        CATEGORY,
        LABEL,
        PAYLOAD
    };
    
    int getSequence();
    void setSequence(int sequence);
    
    String getPayload();
    void setPayload(String payload);
    
    String getLabel();
    void setLabel(String label);
    
    String getCategory();
    void setCategory(String category);
    
    long getTimestamp();
    void setTimestamp(long timestamp);
}
