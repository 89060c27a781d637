package com.jalteza.infrastructure.cache;

import com.jalteza.infrastructure.identifier.Identifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Provides object cache functionality.
 * <p>
 * <b>NOTES</b>
 * <ul>
 * <li><b>SYNCHRONIZATION</b> - Most methods are synchronized because the underlying map implementations are not
 * thread safe.</li>
 * <li><b>ITERATORS</b> - Key, value and entry views are shallow copies, so clients may remove elements while
 * iterating without affecting the underlying structure.</li>
 * </ul>
 */
public class Cache {

    
    private int initialCapacity;
    /**
     * Replaced wholesale by initialize(). Subclasses pick the map type there, and it runs inside
     * the constructor, before subclass fields are set.
     */
    private Map map;
    
    /**
     * Constructs a {@link HashMap HashMap} based cache instance.
     */
    public Cache() {
        this(25);
    }
    
    /**
     * Constructs a {@link HashMap HashMap} based cache instance with initial
     * capacity parameter.
     * 
     * @param initialCapacity
     */
    public Cache(int initialCapacity) {
        // Must be assigned before initialize(), which reads it through getInitialCapacity().
        this.initialCapacity = initialCapacity;
        initialize();
    }
    
    /**
     * Initializes cache with default implementation.
     */
    protected void initialize() {
        setMap(new HashMap(getInitialCapacity()));
    }
    
    /**
     * Returns initial capacity assigned during construction.
     */
    public int getInitialCapacity() {
        return initialCapacity;
    }
    
    /**
     * Sets the internal map representing cache contents.
     * <p>This method exists in the event that the cache needs to manage its internal structure.
     * 
     * @param newMap
     */
    protected synchronized void setMap(Map newMap) {
        assert newMap != null;
        map = newMap;
    }
    
    /**
     * Returns the number of elements stores in this cache.
     */
    public synchronized int size() {
        return map.size();
    }
    
    /**
     * Returns true of the cache is empty.
     */
    public synchronized boolean isEmpty() {
        return map.isEmpty();
    }
    
    /**
     * Returns true if the cache contains an entry for the specified resource
     * id.
     * 
     * @param id
     *            resource identifier
     * @return true if resource is found in the cache
     */
    public synchronized boolean containsKey(Identifier id) {
        assert id != null;
        return map.containsKey(id);
    }
    
    /**
     * Returns true if cache contains specified entry; false otherwise.
     * 
     * @see #containsKey(Identifier)
     * @param cachable
     *            cache entry
     * @return true is entry exists in cache.
     */
    public synchronized boolean contains(Cachable cachable) {
        assert cachable != null;
        // Looks up the entry by its cache id, the key it was stored under.
        return map.containsKey(cachable.getCacheId());
    }
    
    /**
     * Returns cached entry from cache based on resource identifier.
     * 
     * @param id
     *            resource identifier
     * @return instance of resource; otherwise, null
     */
    public synchronized Cachable get(Identifier id) {
        assert id != null;
        // Stored values are cast to Cachable, so a getCacheValue() result that is not Cachable
        // throws ClassCastException here.
        return (Cachable) map.get(id);
    }
    
    /**
     * Adds resource to cache.
     * <p>
     * This method will replaces any existing entries.
     * 
     * @param cachable
     *            resource to be cached
     * @return previous instance with same resource id
     */
    public synchronized Cachable put(Cachable cachable) {
        assert cachable != null;
        // The key is getCacheId() and the value is getCacheValue(). Whatever was stored under that
        // id before is returned.
        return (Cachable) map.put(cachable.getCacheId(), cachable.getCacheValue());
    }
    
    /**
     * Removes a specific instance of a cached resource.
     * 
     * @see #remove(Identifier)
     * @param cachable
     *            target for removal
     * @return instance removed
     */
    public synchronized Cachable remove(Cachable cachable) {
        assert cachable != null;
        return this.remove(cachable.getCacheId());
    }
    
    /**
     * Removes resource from cache.
     * 
     * @param id
     *            resource identifier
     * @return instance removed
     */
    public synchronized Cachable remove(Identifier id) {
        assert id != null;
        return (Cachable) map.remove(id);
    }
    
    /**
     * Clears cache of all contents.
     */
    public synchronized void clear() {
        // Builds a fresh map through initialize(), so subclasses get back their own map type and
        // bound. dispose() instead empties the current map.
        initialize();
    }
    
    /**
     * Caches entire collection of resources.
     * <p>
     * This method calls the type specific 'put(Cachable)' method on each
     * element.
     * 
     * @see #put(Cachable)
     * @param cachables
     *            collection of cacheble resources
     */
    public synchronized void putAll(Collection cachables) {
        assert cachables != null;
        
        // Each put re-enters this monitor, which Java locks allow. A null element fails in put.
        for (Iterator i = cachables.iterator(); i.hasNext();) {
            Cachable cachable = (Cachable) i.next();
            
            this.put(cachable);
        }
    }
    
    /**
     * Returns set of resource ids.
     */
    public synchronized Set keySet() {
        // Copied under the lock so callers can iterate without holding it. Keys are unique, so a
        // HashSet copy keeps every one.
        return new HashSet(map.keySet());
    }
    
    /**
     * Returns collection of cached resources values.
     */
    public synchronized Collection values() {
        return new ArrayList(map.values());
    }
    
    /**
     * Returns cache entries.
     */
    public synchronized Set entrySet() {
        return new HashSet(map.entrySet());
    }
    
    /**
     * Removes all entries from the current internal map.
     */
    public synchronized void dispose() {
        map.clear();
    }
    
}
