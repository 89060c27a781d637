package com.jalteza.infrastructure.context;

import com.jalteza.infrastructure.event.EventBus;

import java.util.Collection;

/**
 * Adds services keyed by interface and nested sub-contexts on top of the key/value entries of
 * ManagedContext.
 */
public interface Context extends ManagedContext {
    
    /**
     * Well-known entry keys for the local identity and machine.
     */
    public final static String LOCAL_IDENTITY_ID = "LOCAL_IDENTITY_ID";
    public final static String LOCAL_IDENTITY_EMAIL = "LOCAL_IDENTITY_EMAIL";
    public final static String LOCAL_IDENTITY_DISPLAY_NAME = "LOCAL_IDENTITY_DISPLAY_NAME";
    public final static String LOCAL_MACHINE_ID = "LOCAL_MACHINE_ID";
    public final static String LOCAL_MACHINE_LABEL = "LOCAL_MACHINE_LABEL";
    
    public final static String DEFAULT_STACK_NAME = "DEFAULT";
    
    /**
     * Returns the sub-context associated with the key.
     * 
     * @param key
     * @return
     */
    public Context getContext(Class key);
    
    /**
     * Returns the EventBus service of this context.
     */
    public EventBus getEventBus();
    
    /**
     * Returns true if context contains Context for specified service interface.
     * 
     * @param service
     * @return
     */
    public boolean containsContext(Class service);
    
    /**
     * Returns service associated with interface.
     * 
     * @param serviceInterface
     * @return service matching interface; null otherwise. Null will also be found when entry does not exist. If entry
     *         value is null or if result is ambiguous, then use contains method before retrieval.
     */
    public Object getService(Class serviceInterface);
    
    /**
     * Returns true if context contains service for specified interface.
     * <p>
     * Receiver is responsible for casting when true is detected.
     * 
     * @param serviceInterface
     *            to be found
     * @return true if service is found; false otherwise.
     */
    public boolean containsService(Class serviceInterface);
    
    /**
     * Puts or replaces value into this context and all sub-contexts
     * 
     * @param key
     * @param value
     * @return
     */
    public Object putRecursive(Object key, Object value);
    
    /**
     * Returns all services mapped in this context keyed by their interface.
     */
    public Collection getServices();
    
    /**
     * Returns contexts contained locally.
     * 
     * @return
     */
    public Collection getSubContexts();
    
    /**
     * ContextImpl throws UnsupportedOperationException for these three, so callers must not rely
     * on them there.
     */
    public void startEverything();
    
    public void startEverything(String stackName);
    
    public void stopEverything();
    
}
