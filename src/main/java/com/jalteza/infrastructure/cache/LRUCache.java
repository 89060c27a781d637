package com.jalteza.infrastructure.cache;

import org.apache.commons.collections.map.AbstractLinkedMap;
import org.apache.commons.collections.map.LRUMap;

public class LRUCache extends Cache {
    
    
    /**
     * Bounded map: once full, each put of a new key evicts the least recently used entry.
     */
    protected class CacheLRUMap extends LRUMap {
        
        protected CacheLRUMap(int capacity) {
            super(capacity);
        }
        
        // Exposes the 'removeLRU()' inherited from LRUMap as a hook
        // for handling entries evicted from the cache.
        protected boolean removeLRU(AbstractLinkedMap.LinkEntry entry) {
            // Returning true lets the eviction go ahead.
            return super.removeLRU(entry);
        }
    }
    
    public LRUCache(int capacity) {
        super(capacity);
    }

    /**
     * Initializes cache with an LRU map bounded by the initial capacity.
     */
    protected void initialize() {
        // The initial capacity becomes the fixed maximum size, and clear() rebuilds the map with
        // the same bound.
        setMap(new CacheLRUMap(getInitialCapacity()));
    }
    

    
}
