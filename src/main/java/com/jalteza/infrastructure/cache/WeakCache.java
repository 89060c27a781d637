package com.jalteza.infrastructure.cache;

import org.apache.commons.collections.map.AbstractReferenceMap;
import org.apache.commons.collections.map.ReferenceMap;

public class WeakCache extends Cache {
    
    public WeakCache(int defaultCapacity) {
        super(defaultCapacity);
    }
    
    /**
     * Creates weak cache that holds keys as hard references and values as 'weak' references.
     * <p>
     * Values may be discarded by the garbage collector once they are no longer strongly reachable.
     */
    protected void initialize() {
        // Weak values can be cleared at any collection once nothing else holds them, so entries
        // may vanish sooner than in SoftCache.
        setMap(new ReferenceMap(AbstractReferenceMap.HARD, AbstractReferenceMap.WEAK, getInitialCapacity(), 0.75f));
    }
    
}
