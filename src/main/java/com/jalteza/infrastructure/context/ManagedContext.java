package com.jalteza.infrastructure.context;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;

import java.util.Set;

/**
 * Key/value store with typed getters, plus the lifecycle operations of ManagedLifeCycle.
 */
public interface ManagedContext extends ManagedLifeCycle {

    /**
     * Well-known entry key.
     */
    public final static String TESTING = "TESTING";

    /**
     * Returns named entry.
     * 
     * @param key
     * @return entry matching key value; null otherwise. Null will also be found when entry does not exist. If entry
     *         value is null or if result is ambiguous, then use contains method before retrieval.
     */
    Object get(Object key);
    
    boolean getBoolean(Object key);
    
    /**
     * The default is returned when the key has no entry.
     */
    boolean getBoolean(Object key, boolean defaultValue);

    /**
     * Returns true if context contains entry for specified key value.
     * <p>
     * Entry value can be safely retrieved by calling get() when true is detected.
     * 
     * @param key
     *            to be found
     * @return true if key is found along with an associated entry; false otherwise.
     */
    boolean containsKey(Object key);

    /**
     * Compares entry values rather than keys.
     */
    boolean containsValue(Object value);

    /**
     * The int and long getters with defaults return the default when the key has no entry.
     */
    int getInt(Object key, int defaultValue);

    Integer getInteger(Object key);

    Integer getInteger(Object key, Integer defaultValue);

    long getLong(Object key, long defaultValue);

    Long getLongObject(Object key);

    Long getLongObject(Object key, Long defaultValue);

    /**
     * Returns named entry.
     * <p>
     * If key does not exist in the context, then the specified default value is returned.
     * 
     * @param key
     *            for which entry is requested
     * @param defaultValue
     *            will be returned when key does not exist in context
     * @return entry matching key value; default value otherwise.
     * @see #containsKey(Object)
     */
    Object get(Object key, Object defaultValue);
    
    /**
     * Returns string entry.
     * <p>
     * If key does not exist in the context, then the specified default value is returned.
     * 
     * @param key
     *            for which entry is requested
     * @param defaultValue
     *            will be returned when key does not exist in context
     * @return entry matching key value; default value otherwise.
     * @see #containsKey(Object)
     */
    String getString(Object key, String defaultValue);
    
    /**
     * Returns string entry.
     * 
     * @param key
     *            for which entry is requested
     * @return entry matching key value.
     * @see #containsKey(Object)
     */
    String getString(Object key);
    
    /**
     * Returns the previous value for the key. ContextImpl.putRecursive passes this result back as
     * the local previous value.
     */
    Object put(Object key, Object value);

    Set keySet();
    
    void clear();

    /**
     * Returns the removed value.
     */
    Object remove(Object key);
}
