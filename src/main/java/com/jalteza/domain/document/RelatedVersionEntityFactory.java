package com.jalteza.domain.document;

import com.jalteza.domain.entity.EntityFactory;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * Provides a means to create RelatedVersionEntity objects.
 */
public interface RelatedVersionEntityFactory extends EntityFactory
{
    /**
     * Creates a RelatedVersion given the four parameters.
     * @param contributorDocumentId id of the contributor document.
     * @param contributorVersionId id of the contributor version.
     * @param derivedDocumentId id of the derived document.
     * @param derivedVersionId id of the derived version.
     * @return relatedVersion The newly created RelatedVersion.
     */
    public RelatedVersionEntity create(Identifier contributorDocumentId, Identifier contributorVersionId, Identifier derivedDocumentId, Identifier derivedVersionId);

    /**
     * Creates a RelatedVersion given the five parameters.
     * @param contributorDocumentId id of the contributor document.
     * @param contributorVersionId id of the contributor version.
     * @param derivedDocumentId id of the derived document.
     * @param derivedVersionId id of the derived version.
     * @param category category of the contribution.
     * @return relatedVersion The newly created RelatedVersion.
     */
    public RelatedVersionEntity create(Identifier contributorDocumentId, Identifier contributorVersionId, Identifier derivedDocumentId, Identifier derivedVersionId, String category);

    /**
     * Overload taking the version entities instead of four identifiers. The contributor comes
     * first, as in the identifier forms.
     */
    public RelatedVersionEntity create(VersionEntity contributorVersion, VersionEntity derivedVersion);

    /**
     * Same as the two-version form, with the category of the contribution added.
     */
    public RelatedVersionEntity create(VersionEntity contributorVersion, VersionEntity derivedVersion, String category);

}
