/*
 * Looks up footer entities by their identifier.
 */
package com.jalteza.domain.footer;

import com.jalteza.domain.entity.EntityRepository;
import com.jalteza.infrastructure.identifier.Identifier;

public interface FooterEntityRepository extends EntityRepository
{
    FooterEntity find(Identifier id);
}
