package com.jalteza.domain.document.dto;

import com.jalteza.domain.dto.CategoryDTOImpl;
import com.jalteza.infrastructure.dto.FieldDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.marshal.Unmarshaler;
import com.jalteza.util.Verify;

import java.io.IOException;

/**
 * Represents a data file object.
 * 
 */
public abstract class FileDTOImpl
        extends CategoryDTOImpl
        implements FileDTO {

    /** The anchor document id. */
    private Identifier anchorDocumentId;

    /** The document id. */
    private Identifier documentId;

    /** The version id. */
    private Identifier versionId;

    /** Universal resource identifier of this file. */
    private String uri;

    /** Timestamp of this file. */
    private long timestamp;

    /** Is temporary flag. */
    private boolean isTemporary;

    /**
     * Creates a data file object.
     * 
     * @param id
     *            The identifier.
     */
    public FileDTOImpl(
            Identifier id) {
        super(id);
    }

    /**
     * Creates a tracked data file object.
     * 
     * @param id
     *            The identifier.
     * @param versionId
     *            The version id.
     * @param documentId
     *            The document id.
     * @param uri
     *            Universal resource identifier of this file.
     * @param timestamp
     *            Timestamp of this file.
     */
    public FileDTOImpl(
            Identifier id, Identifier versionId, Identifier documentId, String uri,
            long timestamp) {
        // Tracked file: version id, document id and uri must be non-null, and the timestamp must
        // be positive. The anchor document id stays null.
        this(id);

        // Validate parameters.
        Verify.argument(versionId != null, "An identifier cannot be null.");
        Verify.argument(documentId != null, "An identifier cannot be null.");
        Verify.argument(uri != null, "An identifier cannot be null.");
        // Zero and negative timestamps are rejected here. The setters perform no such checks.
        Verify.argument(timestamp > 0, "An timestamp must be greater than zero.");

        // Save fields.
        this.versionId = versionId;
        this.documentId = documentId;
        this.uri = uri;
        this.timestamp = timestamp;
    }

    /**
     * Creates a data file object.
     * 
     * @param id
     *            The identifier.
     * @param uri
     *            Universal resource identifier of this file.
     * @param timestamp
     *            Timestamp of this file.
     */
    public FileDTOImpl(
            Identifier id, String uri,
            long timestamp) {
        // Untracked file: document and version ids stay null. Only uri and a positive timestamp
        // are checked before the category is set to CATEGORY_UNTRACKED.
        this(id);

        // Validate parameters.
        Verify.argument(uri != null, "An identifier cannot be null.");
        Verify.argument(timestamp > 0, "An timestamp must be greater than zero.");

        // Save fields.
        this.uri = uri;
        this.timestamp = timestamp;

        // Untracked file.
        setCategory(CATEGORY_UNTRACKED);
    }

    /**
     * Constructor for remoting proxy.
     * 
     * @param unmarshaler
     */
    protected FileDTOImpl(Unmarshaler unmarshaler,
            FieldDescriptor[] fieldDescriptors)
            throws IOException {
        // The superclass fills the fields from the unmarshaler. None of the argument checks in the
        // other constructors run on this path.
        super(unmarshaler, fieldDescriptors);
    }

    /**
     * {@inheritDoc}
     */
    public Identifier getAnchorDocumentId() {
        return anchorDocumentId;
    }

    /**
     * {@inheritDoc}
     */
    public void setAnchorDocumentId(Identifier anchorDocumentId) {
        this.anchorDocumentId = anchorDocumentId;
    }

    /**
     * {@inheritDoc}
     */
    public Identifier getDocumentId() {
        return documentId;
    }

    /**
     * {@inheritDoc}
     */
    public void setDocumentId(Identifier documentId) {
        this.documentId = documentId;
    }

    /**
     * {@inheritDoc}
     */
    public Identifier getVersionId() {
        return versionId;
    }

    /**
     * {@inheritDoc}
     */
    public void setVersionId(Identifier versionId) {
        this.versionId = versionId;
    }

    /**
     * {@inheritDoc}
     */
    public String getUri() {
        return uri;
    }

    /**
     * {@inheritDoc}
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * {@inheritDoc}
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * {@inheritDoc}
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isTemporary() {
        return isTemporary;
    }

    /**
     * {@inheritDoc}
     */
    public void setIsTemporary(boolean isTemporary) {
        this.isTemporary = isTemporary;
    }

    /**
     * Returns a string representation intended for debugging purposes (rather
     * than human-readability).
     * 
     * @return A debug string representation of the object.
     */
    public String toDebugString() {
        // Appends the URI to the superclass debug text, giving "... (URI: x)". A null uri is
        // printed as "null".
        return new StringBuffer()
            .append(super.toDebugString())
            .append(" (URI: ")
            .append(getUri())
            .append(")")
            .toString();
    }
}
