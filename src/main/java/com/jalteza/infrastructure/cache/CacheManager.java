/*
 * Declares operations to switch caching on or off, flush it and report its entry count and initial
 * capacity, along with string names for the supported cache kinds.
 */
package com.jalteza.infrastructure.cache;

/**
 * Indicates minimal behavior to support cache management.
 */
public interface CacheManager {
    
    public final String CACHE_TYPE_NONE = "none";
    public final String CACHE_TYPE_HARD = "hard";
    public final String CACHE_TYPE_SOFT = "soft";
    public final String CACHE_TYPE_WEAK = "weak";
    public final String CACHE_TYPE_LRU  = "lru";
    
    void enableCache();
    
    void disableCache();
    
    int getCachableCount();
    
    int getInitialCacheCapacity();
    
    void flushCache();
    
    boolean isCacheEmpty();
}
