/*
 * Footer entity whose properties are held in a FooterDTO owned by the base entity. Getters read
 * through getDTO, while setters write through getModifiedDTO, so the base class decides how reads
 * and pending changes relate. The three isCategory checks compare the category with exact,
 * case-sensitive strings. toDebugString adds the label and category to the base debug text.
 */
package com.jalteza.domain.footer.entity;

import com.jalteza.domain.entity.EntityContext;
import com.jalteza.domain.entity.EntityImpl;
import com.jalteza.domain.footer.FooterEntity;
import com.jalteza.domain.footer.FooterEntityRepository;
import com.jalteza.domain.footer.dto.FooterDTO;
import com.jalteza.infrastructure.dto.DataTransferObject;

/**
 * The FooterEntity implementation.
 */
public class FooterEntityImpl extends EntityImpl implements FooterEntity {
	public FooterEntityImpl( final EntityContext context, final DataTransferObject dto, final boolean isPersistent ) {
		super( context, dto, isPersistent );
	}

    public String toDebugString() {
        // Example: the base text followed by " (LABEL: Main; CATEGORY: HTML)". A null label or
        // category prints as "null", because StringBuffer appends null that way.
        final StringBuffer sb = new StringBuffer(super.toDebugString());

        sb.append(" (LABEL: ");
        sb.append(getLabel());
        sb.append("; CATEGORY: ");
        sb.append(getCategory());
        sb.append(")");
        return sb.toString();
    }

    public Class getRepositoryClass() {
        return FooterEntityRepository.class;
    }

    private FooterDTO getFooterDTO() {
        return ( FooterDTO ) getDTO();
    }

    /**
     * Setters use this DTO from the base class, not the one the getters read. A value that is set
     * may therefore not show in a getter until the base class applies it.
     */
    private FooterDTO getModifiedFooterDTO() {
        return ( FooterDTO ) getModifiedDTO();
    }

    public String getPayload() {
        return getFooterDTO().getPayload();
    }

    public void setPayload(String payload) {
        getModifiedFooterDTO().setPayload(payload);
    }

    public String getLabel() {
        return getFooterDTO().getLabel();
    }

    public void setLabel(String label) {
        getModifiedFooterDTO().setLabel(label);
    }

    public String getCategory() {
        return getFooterDTO().getCategory();
    }

    public void setCategory(String category) {
        getModifiedFooterDTO().setCategory(category);
    }

    public int getSequence() {
        return getFooterDTO().getSequence();
    }

    public void setSequence(int sequence) {
        getModifiedFooterDTO().setSequence(sequence);
    }

    public long getTimestamp() {
        return getFooterDTO().getTimestamp();
    }

    public void setTimestamp(long timestamp) {
        getModifiedFooterDTO().setTimestamp(timestamp);
    }

    /**
     * The constant comes first in the equals call, so a null category returns false instead of
     * throwing. A lowercase "html" also returns false.
     */
    public boolean isCategoryHtml() {
        return "HTML".equals(getCategory());
    }

    public boolean isCategoryRtf() {
        return "RTF".equals(getCategory());
    }

    public boolean isCategoryTxt() {
        return "TXT".equals(getCategory());
    }

}
