package com.jalteza.util;

import org.apache.commons.collections.map.LRUMap;
import org.apache.log4j.Logger;

/**
 * A small, fast cache with a configurable LRU eviction policy and
 * timed expiration.
 */
public class ExpiringCache {

    private static final Logger logger = Logger.getLogger(ExpiringCache.class);

    /**
     * The time to live is in milliseconds, measured from when the entry was stored.
     */
    private final long timeToLive;
    private final LRUMap cache;

    /**
     * Defines a value within in the cache.
     */
    private class CacheValue {

        private Object value;
        private long timeCached;

        CacheValue(Object value) {
            this.value = value;
            this.timeCached = System.currentTimeMillis();
        }

        public Object getValue() {
            return value;
        }

        public boolean hasExpired() {
            // An entry expires only when its age is strictly greater than timeToLive. With
            // timeToLive 1000, an entry is still a hit at 1000 ms and a miss at 1001 ms.
            if ((System.currentTimeMillis() - timeCached) > timeToLive) {
                return true;
            } else
                return false;
        }
    }

    public ExpiringCache(long timeToLive, int cacheSize) {
        this.timeToLive = timeToLive;
        // When the map is full, adding a new key evicts the least recently used entry. Every
        // access locks on cache.
        cache = new LRUMap(cacheSize);
    }

    /**
     * Retrieve an object from the cache if present and
     * not expired.
     * @return The cached object or null if not present or expired.
     */
    public Object get(Object key) {
        // The lock is held during the read because an LRU read also reorders the entries.
        synchronized (cache) {
            // Retrieve the requested key from cache
            CacheValue value = (CacheValue)cache.get(key);

            if (value != null) {
                if (!value.hasExpired()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Cache hit " + key);
                    }
                    return value.getValue();
                } else {
                    // Item has expired, remove it from the map.
                    cache.remove(key);
                }
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Cache miss " + key);
        }
        return null;
    }

    /**
     * Adds an object to the cache.
     * @param key The key of the object to store
     * @param data The data being stored
     * @return Returns the old existing value or null if there was no given cached entry
     */
    public Object put(Object key, Object data) {
        CacheValue oldValue = null;
        synchronized (cache) {
            // The new entry's timestamp is now. The previous value is returned only if it had not
            // expired.
            oldValue = (CacheValue)cache.put(key, new CacheValue(data));
        }
        if (oldValue != null) {
            if (!oldValue.hasExpired())
                return oldValue.getValue();
        }
        return null;
    }
}
