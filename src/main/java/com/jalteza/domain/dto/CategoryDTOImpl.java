/*
 * Stores the category, label and status strings of CategoryDTO as plain fields on top of the audit
 * fields of AuditDTOImpl. The setters and getters pass these values through unchanged, and the
 * label is appended to the debug string.
 */
package com.jalteza.domain.dto;

import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Unmarshaler;

import java.io.IOException;

public abstract class CategoryDTOImpl extends AuditDTOImpl implements CategoryDTO
{
    private String status;
    private String category;
    private String label;

    protected CategoryDTOImpl(Identifier id) {
        super(id);
    }

    protected CategoryDTOImpl(Unmarshaler unmarshaler, FieldDescriptor[] fields) throws IOException {
        super(unmarshaler, fields);
    }

    /**
     * Sets only the label after the id constructor, so category and status start as null.
     */
    protected CategoryDTOImpl(Identifier id, String label) {
        this(id);
        this.label = label;
    }

    public String toDebugString() {
        // Appends the label to the parent's debug text. A null label appears as "null".
        return super.toDebugString() + " (LABEL: " + getLabel() + ")";
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
