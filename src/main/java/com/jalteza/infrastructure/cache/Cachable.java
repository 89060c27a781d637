package com.jalteza.infrastructure.cache;

import com.jalteza.infrastructure.identifier.Identifier;

/**
 * Identifies protocol required for an object to participate in caching scheme.
 */
public interface Cachable {

    /**
     * Identifies resource associated with this instance.
     * <p>
     * Matches id used when referencing and retrieving instance.
     */
    Identifier getCacheId();

    /**
     * Returns representation of this instance to be stored in cache.
     */
    Object getCacheValue();

}
