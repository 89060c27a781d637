/*
 * Auditable entity holding three string attributes, category, label and status, with getters and
 * setters.
 */
package com.jalteza.domain.entity;

public interface CategoryEntity extends AuditEntity
{
    public String getCategory();

    public String getLabel();

    public String getStatus();

    public void setCategory(String category);

    public void setLabel(String label);

    public void setStatus(String status);
}
