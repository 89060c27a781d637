/*
 * Declares lookups of version-to-version relationship entities by id, by a pair of versions or
 * version ids, and by contributor or derived document or version.
 */
package com.jalteza.domain.document;

import com.jalteza.domain.entity.EntityRepository;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.List;

public interface RelatedVersionEntityRepository extends EntityRepository
{
    public RelatedVersionEntity find(Identifier id);

    /**
     * Takes the source version first and the derived version second.
     */
    public RelatedVersionEntity find(VersionEntity fromVersion, VersionEntity derivedVersion);

    public List findByDocument(DocumentEntity document);

    public List findByContributorDocument(DocumentEntity contributor);

    public List findByContributorVersion(VersionEntity contributorVersion);

    public List findByDerivedDocument(DocumentEntity derivedDocument);

    public List findByDerivedVersion(VersionEntity derivedVersion);

    public RelatedVersionEntity find(Identifier fromVersionId, Identifier toVersionId);
}
