/*
 * Describes a footer entity: a payload string with a label, a category and a timestamp, plus tests
 * for the HTML, RTF and TXT categories.
 */
package com.jalteza.domain.footer;

import com.jalteza.domain.entity.Entity;

public interface FooterEntity extends Entity
{
    String getPayload();
    void setPayload(String payload);
    
    String getLabel();
    void setLabel(String label);
    
    String getCategory();
    void setCategory(String category);
    
    long getTimestamp();
    void setTimestamp(long timestamp);
    
    boolean isCategoryHtml();
    boolean isCategoryRtf();
    boolean isCategoryTxt();
}
