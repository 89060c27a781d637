package com.jalteza.infrastructure.cache;

import org.apache.commons.collections.map.AbstractReferenceMap;
import org.apache.commons.collections.map.ReferenceMap;

public class SoftCache extends Cache {

    public SoftCache(int defaultCapacity) {
        super(defaultCapacity);
    }
    
    /**
     * Creates soft cache that holds keys as hard references and values as 'soft' references.
     * <p>
     * Values may be discarded by the garbage collector once they are no longer strongly reachable.
     */
    protected void initialize() {
        // Soft values may be cleared under memory pressure, so get can return null after a put.
        // 0.75 is the load factor.
        setMap(new ReferenceMap(AbstractReferenceMap.HARD, AbstractReferenceMap.SOFT, getInitialCapacity(), 0.75f));        
    }
    
}
