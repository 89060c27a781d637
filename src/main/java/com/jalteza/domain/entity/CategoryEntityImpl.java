/*
 * Category entity whose category, label and status live in a CategoryDTO: reads go through
 * getDTO(), writes through getModifiedDTO(), and the audit timestamps come from AuditEntityImpl.
 */
package com.jalteza.domain.entity;

import com.jalteza.domain.dto.CategoryDTO;
import com.jalteza.infrastructure.dto.DataTransferObject;
import com.jalteza.util.ObjectUtils;

public abstract class CategoryEntityImpl extends AuditEntityImpl implements CategoryEntity
{
    protected CategoryEntityImpl(EntityContext entityContext, DataTransferObject dto, boolean persistent)
    {
        super(entityContext, dto, persistent);
    }

    /**
     * {@inheritDoc}
     */
    public String toDebugString()
    {
        // Appends the label to the superclass debug text, e.g. "X" with label "Main" becomes "X
        // (LABEL: Main)".
        return new StringBuffer().append(super.toDebugString()).append(" (LABEL: ").append(getLabel()).append(")").toString();
    }

    public String getCategory()
    {
        return ((CategoryDTO)getDTO()).getCategory();
    }

    public String getLabel()
    {
        return ((CategoryDTO)getDTO()).getLabel();
    }

    public String getStatus()
    {
        return ((CategoryDTO)getDTO()).getStatus();
    }

    public void setCategory(String category)
    {
        ((CategoryDTO)getModifiedDTO()).setCategory(category);
    }

    public void setLabel(String label)
    {
        ((CategoryDTO)getModifiedDTO()).setLabel(label);
    }

    public void setStatus(String status)
    {
        // Unlike the other setters, status is written only when it differs per ObjectUtils.equals,
        // so re-setting the current value never calls getModifiedDTO().
        if (!ObjectUtils.equals(status, getStatus()))
        {
            ((CategoryDTO)getModifiedDTO()).setStatus(status);
        }
    }
}
