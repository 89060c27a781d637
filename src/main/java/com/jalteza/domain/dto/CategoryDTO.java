/*
 * Adds category, label and status strings, each readable and settable, to the audited DTO
 * contract.
 */
package com.jalteza.domain.dto;

public interface CategoryDTO extends AuditDTO
{
   String getCategory();
   String getLabel();
   String getStatus();
   void setStatus(String status);
   void setCategory(String category);
   void setLabel(String label);
}
