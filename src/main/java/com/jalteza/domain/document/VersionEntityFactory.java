package com.jalteza.domain.document;

import com.jalteza.domain.entity.EntityFactory;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * Creates new VersionEntity instances.
 */
public interface VersionEntityFactory extends EntityFactory
{

    public VersionEntity create(String label, Identifier documentId, Identifier authorId, Identifier parentId);

    public VersionEntity create(String label, Identifier documentId, Identifier authorId, Identifier parentId, int sequence);

    /**
     * In this overload, documentId comes first, and sequence and label come after id, unlike the other two.
     */
    public VersionEntity create(Identifier documentId, Identifier parentId, Identifier id, int sequence, String label, Identifier authorId);

}
