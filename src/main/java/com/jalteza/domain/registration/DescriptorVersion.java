package com.jalteza.domain.registration;

import com.jalteza.infrastructure.identifier.Identifier;

import java.util.Date;

public interface DescriptorVersion
{
    /**
     * Ratification states accepted by DescriptorVersionImpl. With RATIFIED_BY_NONE, both
     * isFileRatified and isServerRatified return false.
     */
    int RATIFIED_BY_NONE = 0;
    int RATIFIED_BY_FILE = 1;
    int RATIFIED_BY_SERVER = 2;

    /**
     * Returns the identifier of the version's metadata.
     * 
     * @return the identifier of the version's metadata.
     */
    Identifier getVersionId();

    /**
     * Returns the identifier of this document.
     * 
     * @return the identifier of this document.
     */
    Identifier getDocumentId();

    /**
     * Returns the sequence number of this document version.
     * 
     * @return the sequence number of this document.
     */
    int getRelativeSequenceNumber();

    /**
     * Returns a boolean indicating if this version was ratified by the file alone.
     * 
     * @return a boolean indicating if this version was ratified by the file alone.
     */
    boolean isFileRatified();

    /**
     * Returns a boolean indicating if this version was ratified by the server alone.
     *
     * @return a boolean indicating if this version was ratified by the server alone.
     */
    boolean isServerRatified();

    /**
     * Returns the identifier of the document owner who authored this version.
     * 
     * @return the identifier of the document owner who authored this version.
     */
    Identifier getAuthorId();

    /**
     * Returns the time this descriptor version was created.
     *
     * @return the time this descriptor version was created.
     */
    Date getCreationTime();
}
