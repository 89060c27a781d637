/*
 * Builds footer entities from sequence, label, timestamp, category and payload.
 */
package com.jalteza.domain.footer;

import com.jalteza.domain.entity.EntityFactory;

public interface FooterEntityFactory extends EntityFactory
{
    FooterEntity create(int sequence, String label, long timestamp, String category, String payload);
}
