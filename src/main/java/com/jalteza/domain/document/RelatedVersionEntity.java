package com.jalteza.domain.document;

import com.jalteza.domain.entity.Entity;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * Defines version-to-version relationships. This association has a contributor document,
 * contributor version, derived document and derived version.
 * <p>
 * The contributor version is the version of the contributor document that is the source
 * of the derived version. The derived version is a version of the derived document.
 */
public interface RelatedVersionEntity extends Entity
{
    /**
     * Returns the id of the contributor document.
     * @see #getContributorDocument()
     */
    public Identifier getContributorDocumentId();

    /**
     * Sets the id of the contributor document.
     * @see #getContributorDocument()
     * @see #getContributorDocumentId()
     */
    public void setContributorDocumentId(Identifier contributorDocumentId);

    /**
     * Returns the contributor document for this association.
     * @see #getContributorDocumentId()
     * @see #setContributorDocument(DocumentEntity)
     */
    public DocumentEntity getContributorDocument();

    /**
     * Sets the contributor document for this association.
     * @see #getContributorDocument()
     * @see #getContributorDocumentId()
     */
    public void setContributorDocument(DocumentEntity contributorDocument);

    /**
     * Returns the id of the contributor version.
     * @see #getContributorVersion()
     */
    public Identifier getContributorVersionId();

    /**
     * Sets the contributor version id for this association.
     * @see #getContributorVersion()
     * @see #getContributorVersionId()
     */
    public void setContributorVersionId(Identifier contributorVersionId);

    /**
     * Returns the contributor version for this association.
     * @see #getContributorVersionId()
     * @see #setContributorVersion(VersionEntity)
     */
    public VersionEntity getContributorVersion();

    /**
     * Sets the contributor version for this association.
     * @see #getContributorVersion()
     * @see #getContributorVersionId()
     */
    public void setContributorVersion(VersionEntity contributorVersion);

    /**
     * Returns the id of the derived document.
     * @see #getDerivedDocument()
     * @see #setDerivedDocumentId(Identifier)
     */
    public Identifier getDerivedDocumentId();

    /**
     * Sets the id of the derived document.
     * @see #getDerivedDocument()
     * @see #getDerivedDocumentId()
     */
    public void setDerivedDocumentId(Identifier derivedDocumentId);

    /**
     * Returns the derived document for this association.
     * @see #getDerivedDocumentId()
     * @see #setDerivedDocument(DocumentEntity)
     */
    public DocumentEntity getDerivedDocument();

    /**
     * Sets the derived document for this association.
     * @see #getDerivedDocument()
     * @see #getDerivedDocumentId()
     */
    public void setDerivedDocument(DocumentEntity derivedDocument);

    /**
     * Returns the derived version for this association.
     * @see #getDerivedVersionId()
     * @see #setDerivedVersion(VersionEntity)
     */
    public VersionEntity getDerivedVersion();

    /**
     * Sets the derived version for this association.
     * @see #getDerivedVersion()
     * @see #getDerivedVersionId()
     */
    public void setDerivedVersion(VersionEntity derivedVersion);

    /**
     * Returns the id of the derived version.
     * @see #getDerivedVersion()
     * @see #setDerivedVersionId(Identifier)
     */
    public Identifier getDerivedVersionId();

    /**
     * Sets the id of the derived version.
     * @see #getDerivedVersion()
     * @see #getDerivedVersionId()
     */
    public void setDerivedVersionId(Identifier derivedVersionId);

    /**
     * Returns the category of the contribution.
     * @see #setCategory(String)
     */
    public String getCategory();

    /**
     * Sets the category of the contribution.
     * @see #getCategory()
     */
    public void setCategory(String category);

    /**
     * Returns whether this association is a parent relationship.
     * @see #setIsParent(boolean)
     */
    public boolean isParent();

    /**
     * Sets whether this association is a parent relationship.
     * @see #isParent()
     */
    public void setIsParent(boolean parent);
}
