package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.CategoryDTO;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * Represents a data file.
 * 
 */
public interface FileDTO
        extends CategoryDTO {

    /** File is archived. */
    public static final String CATEGORY_ARCHIVED = "ARCHIVED";
    
    /** File has been deleted. */
    public static final String STATUS_DELETED = "DELETED";
    
    /** File is untracked. */
    public static final String CATEGORY_UNTRACKED = "UNTRACKED";

    /**
     * Gets the anchor document id.
     * 
     * @return The anchor document id.
     */
    Identifier getAnchorDocumentId();
    
    /**
     * Sets the anchor document id.
     * 
     * @param anchorDocumentId
     *            The anchor document id.
     */
    void setAnchorDocumentId(Identifier anchorDocumentId);

    /**
     * Gets the document id.
     * 
     * @return The document id.
     */
    Identifier getDocumentId();

    /**
     * Sets the document id.
     * 
     * @param documentId
     *            The document id.
     */
    void setDocumentId(Identifier documentId);

    /**
     * Gets the version id.
     * 
     * @return The version id.
     */
    Identifier getVersionId();

    /**
     * Sets the version id.
     * 
     * @param versionId
     *            The version id.
     */
    void setVersionId(Identifier versionId);

    /**
     * Gets the universal resource identifier of this file.
     * 
     * @return The universal resource identifier of this file.
     */
    String getUri();

    /**
     * Sets the universal resource identifier of this file.
     * 
     * @param uri
     *            The universal resource identifier of this file.
     */
    void setUri(String uri);

    /**
     * Gets the timestamp of this file.
     * 
     * @return The timestamp of this file.
     */
    long getTimestamp();

    /**
     * Sets the timestamp of this file.
     * 
     * @param timestamp
     *            The timestamp of this file.
     */
    void setTimestamp(long timestamp);

    /**
     * Gets the is temporary flag.
     * 
     * @return The is temporary flag.
     */
    boolean isTemporary();

    /**
     * Sets the is temporary flag.
     * 
     * @param isTemporary
     *            The is temporary flag.
     */
    void setIsTemporary(boolean isTemporary);
}
