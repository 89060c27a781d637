package com.jalteza.domain.registration;

import com.jalteza.infrastructure.identifier.Identifier;

/**
 * Interface DescriptorVersionPair describes an ordered pair of document versions in which
 * either one is a predecessor of the other.  The pair consists of a source version and a destination version.
 */
public interface DescriptorVersionPair
{
    /**
     * Returns the identifier of the document defining the source document version in this pair.
     * @return the identifier of the document defining the source document version in this pair.
     */
    Identifier getSourceDocumentId();

    /**
     * Returns the version identifier of the source document version in this pair.
     * @return the version identifier of the source document version in this pair.
     */
    Identifier getSourceVersionId();

    /**
     * Returns the sequence number of the source document version in this pair.
     * @return the sequence number of the source document version in this pair.
     */
    int getSourceSequenceNumber();

    /**
     * Returns the identifier of the document defining the destination document version in this pair.
     * @return the identifier of the document defining the destination document version in this pair.
     */
    Identifier getDestDocumentId();

    /**
     * Returns the version identifier of the destination document version in this pair.
     * @return the version identifier of the destination document version in this pair.
     */
    Identifier getDestVersionId();

    /**
     * Returns the sequence number of the destination document version in this pair.
     * @return the sequence number of the destination document version in this pair.
     */
    int getDestSequenceNumber();

    /**
     * Returns a boolean value indicating whether this pair describes a predecessor relationship.
     * @return a boolean value indicating whether the predecessor/successor relationship represents a predecessor.
     */
    boolean isPredecessor();
}
