/*
 * Declares lookups of version entities by id, by owning file, by parent or child relation, by
 * author identity, by document and sequence, and by ratification status.
 */
package com.jalteza.domain.document;

import com.jalteza.domain.entity.EntityRepository;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.List;

/**
 * Manages persistence operations for version entities.
 */
public interface VersionEntityRepository extends EntityRepository
{

    public VersionEntity find(Identifier id);

    public VersionEntity find(FileEntity file);

    public VersionEntity findParent(VersionEntity version);

    public List findChildren(VersionEntity version);

    public List find(IdentityEntity identity);

    public List find(DocumentEntity document);

    public List findPreferred(DocumentEntity document);

    /**
     * Returns a list for one document and sequence, so callers must handle zero or several
     * matching versions.
     */
    public List find(DocumentEntity document, int sequence);

    public VersionEntity findPreferredChild(VersionEntity version);

    public List findServerUnratified();

    public List findByRatificationStatus(String status);

}
