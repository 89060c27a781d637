package com.jalteza.domain.document;

import com.jalteza.domain.entity.EntityFactory;
import com.jalteza.infrastructure.identifier.Identifier;

/**
 * Creates new VersionEntity instances.
 */
public interface VersionEntityFactory extends EntityFactory
{

    public VersionEntity create(String comment, Identifier authorId, Identifier sourceId, Identifier documentId);

    public VersionEntity create(String comment, Identifier authorId, Identifier sourceId, Identifier documentId, int sequence);

    /**
     * In this overload, sequence and comment come after sourceId, unlike the other two.
     */
    public VersionEntity create(Identifier id, Identifier authorId, Identifier sourceId, int sequence, String comment, Identifier documentId);

}
