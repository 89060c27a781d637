/*
 * Holds one version of a descriptor: its document and version ids, a sequence number of at least
 * 1, a ratification state, and optional master document, author and creation time. The fields are
 * assigned only in the constructor, which checks the required values. isFileRatified and
 * isServerRatified map the ratification state to booleans. equals and hashCode use the same six
 * fields, so equal objects hash alike.
 */
package com.jalteza.domain.registration;

import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import java.util.Date;

public class DescriptorVersionImpl
    implements DescriptorCurrentVersion
{
    private Identifier versionId;
    private Identifier documentId;

    private Identifier authorId;
    private int relativeSequenceNumber;
    private Date creationTime;
    private int ratificationState;

    private Identifier masterDocumentId;

    /**
     * The shorter constructor leaves masterDocumentId, authorId and creationTime null.
     */
    DescriptorVersionImpl(Identifier documentId, Identifier versionId, int relativeSequenceNumber,
                          int ratificationState)
    {
        this(documentId, versionId, relativeSequenceNumber, ratificationState, null, null, null);
    }

    DescriptorVersionImpl(Identifier documentId, Identifier versionId, int relativeSequenceNumber,
                          int ratificationState, Identifier masterDocumentId, Identifier authorId, Date creationTime)
    {
        Verify.argument(versionId != null);
        Verify.argument(documentId != null);
        // Sequence numbers start at 1, so 0 or any negative value is rejected.
        Verify.argument(relativeSequenceNumber >= 1);
        // Any ratification value other than the three DescriptorVersion constants is rejected.
        Verify.argument
            (
                ratificationState == DescriptorVersion.RATIFIED_BY_NONE ||
                    ratificationState == DescriptorVersion.RATIFIED_BY_FILE ||
                    ratificationState == RATIFIED_BY_SERVER
            );

        this.versionId = versionId;
        this.documentId = documentId;
        this.relativeSequenceNumber = relativeSequenceNumber;
        this.authorId = authorId;
        this.ratificationState = ratificationState;
        this.masterDocumentId = masterDocumentId;
        this.creationTime = creationTime;
    }

    public Date getCreationTime()
    {
        return creationTime;
    }

    public Identifier getDocumentId()
    {
        return documentId;
    }

    public int getRelativeSequenceNumber()
    {
        return relativeSequenceNumber;
    }

    /**
     * With RATIFIED_BY_NONE both this and isServerRatified return false.
     */
    public boolean isFileRatified()
    {
        return ratificationState == RATIFIED_BY_FILE;
    }

    public boolean isServerRatified()
    {
        return ratificationState == RATIFIED_BY_SERVER;
    }

    public Identifier getAuthorId()
    {
        return authorId;
    }

    public Identifier getVersionId()
    {
        return versionId;
    }

    public Identifier getMasterDocumentId()
    {
        return masterDocumentId;
    }

    /**
     * Compares ratification state, sequence number, author, creation time, document id and version
     * id; masterDocumentId plays no part.
     */
    public boolean equals(Object o)
    {
        if (this == o)
        { return true; }
        if (!(o instanceof DescriptorVersionImpl))
        { return false; }

        final DescriptorVersionImpl descriptorVersion = (DescriptorVersionImpl) o;

        if (ratificationState != descriptorVersion.ratificationState)
        { return false; }
        if (relativeSequenceNumber != descriptorVersion.relativeSequenceNumber)
        { return false; }
        // Two null authors count as equal; a null and a non-null author do not.
        if (authorId != null ? !authorId.equals(descriptorVersion.authorId) : descriptorVersion.authorId != null)
        { return false; }
        if (creationTime != null ? !creationTime.equals(descriptorVersion.creationTime) : descriptorVersion.creationTime != null)
        { return false; }
        // documentId and versionId cannot be null after construction, so they are compared
        // directly.
        if (!documentId.equals(descriptorVersion.documentId))
        { return false; }
        if (!versionId.equals(descriptorVersion.versionId))
        { return false; }

        return true;
    }

    /**
     * Combines the same fields that equals compares, multiplying by 29 at each step and using 0
     * for a null author or creation time, so equal objects get equal codes; int overflow simply
     * wraps.
     */
    public int hashCode()
    {
        int result;
        final int versionIdHashCode = versionId.hashCode();
        result = versionIdHashCode;
        final int documentIdHashCode = documentId.hashCode();
        result = 29 * result + documentIdHashCode;
        final int authorIdHashCode = (authorId != null ? authorId.hashCode() : 0);
        result = 29 * result + authorIdHashCode;
        result = 29 * result + relativeSequenceNumber;
        final int creationTimeHashCode = (creationTime != null ? creationTime.hashCode() : 0);
        result = 29 * result + creationTimeHashCode;
        result = 29 * result + ratificationState;
        return result;
    }

    /**
     * masterDocumentId is not printed, and the ratification state appears as its raw int.
     */
    public String toString()
    {
        return new StringBuffer("DescriptorVersionImpl{").append("versionId=").append(versionId)
            .append(", documentId=").append(documentId)
            .append(", authorId=").append(authorId)
            .append(", relativeSequenceNumber=").append(relativeSequenceNumber)
            .append(", creationTime=").append(creationTime)
            .append(", ratificationState=").append(ratificationState)
            .append("}").toString();
    }
}
