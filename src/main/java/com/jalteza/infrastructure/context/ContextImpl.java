/*
 * Answers Context lookups by delegating to the Layer it belongs to. Services, keyed contexts and
 * the service collection all come from that layer, and the sub-context list holds the context of
 * its sub-layer, if there is one. The event bus is looked up on first use and then cached.
 * putRecursive pushes an entry down through the sub-contexts before storing it here. The start,
 * stop and containsContext methods are not supported and throw when called.
 */
package com.jalteza.infrastructure.context;

import com.jalteza.infrastructure.event.EventBus;
import com.jalteza.infrastructure.layer.Layer;
import com.jalteza.util.Verify;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public abstract class ContextImpl extends ManagedContextImpl implements Context {
    
    /**
     * Every service and context lookup in this class goes through this layer.
     */
    private final Layer owningLayer;
    /**
     * Null until the first getEventBus call fills it in.
     */
    private EventBus eventBus;
    
    protected ContextImpl(Layer owningLayer) {
        this.owningLayer = owningLayer;
    }
    
    /**
     * @see com.jalteza.infrastructure.context.Context#getEventBus()
     */
    public EventBus getEventBus() {
        // The first call resolves the bus through getService, which fails if no EventBus service
        // exists. Later calls reuse the cached value.
        if (eventBus == null) {
            eventBus = (EventBus) getService(EventBus.class);
        }
        return eventBus;
    }
    
    /**
     * @see com.jalteza.infrastructure.context.Context#getContext(Class)
     */
    public Context getContext(Class key) {
        Verify.argument(key != null, "Key cannot be null: " + key + " (" + getLogString() + ")");
        Object context = owningLayer.getService(key);
        // The class is used as a service key. The object found must be a Context and also an
        // instance of the key class, otherwise the call fails.
        Verify.state(context instanceof Context, "Request for missing context: " + key + " (" + getLogString() + ")");
        if (! key.isInstance(context))
            throw new IllegalArgumentException("key does not map to object of same type: " + key + " (" + getLogString() + ")");
        return (Context) context;
    }
    
    
    /**
     * @return previous value stored under the key in this context
     */
    public Object putRecursive(Object key, Object value) {
        Verify.argument(key != null, "Key must not be null");
        Verify.argument(value != null, "Value must not be null");
        // Propagate the key/value pair to each sub-context before storing it locally
        for (Iterator subcontextIterator=getSubContexts().iterator(); subcontextIterator.hasNext(); ) {
            Context subcontext = (Context) subcontextIterator.next();
            subcontext.putRecursive(key,value);
        }
        return put(key,value);
    }    
    
    /**
     * @see com.jalteza.infrastructure.context.Context#containsContext(Class)
     */
    public boolean containsContext(Class key) {
        throw new UnsupportedOperationException("(Transitional) This method should never get called");
    }    
    
    /**
     * @see com.jalteza.infrastructure.context.Context#getService(Class)
     */
    public Object getService(Class serviceInterface) {
        Verify.argument(serviceInterface != null, "Class cannot be null: " + serviceInterface + " (" + getLogString() + ")");
        Object service = owningLayer.getService(serviceInterface);
        // A missing service fails here instead of returning null, so callers testing for presence
        // should use containsService.
        Verify.state(service != null, "Request for missing service: " + serviceInterface + " (" + getLogString() + ")");
        return service;
    }
    
    /**
     * @see com.jalteza.infrastructure.context.Context#containsService(Class)
     */
    public boolean containsService(Class serviceInterface) {
        Verify.argument(serviceInterface != null, "Class cannot be null: " + serviceInterface + " (" + getLogString() + ")");
        return owningLayer.containsService(serviceInterface);
    }
    
    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.context.Context#getServices()
     */
    public Collection getServices() {
        return owningLayer.getServices(Object.class);
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.context.Context#getSubContexts()
     */
    public Collection getSubContexts() {
        // Yields at most one sub-context. The list is empty when there is no sub-layer or the
        // sub-layer has no context, and either list returned is immutable.
        Layer subLayer = owningLayer.getSubLayer();
        if (subLayer != null) {
            Object subContext = subLayer.getContext();
            if (subContext != null) {
                return Collections.singletonList(subContext);
            }
        }
        return Collections.EMPTY_LIST;
    }
    
    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.context.Context#startEverything()
     */
    public void startEverything()
    {
        throw new UnsupportedOperationException("(Transitional) This method should never get called");
    }
    
    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.context.Context#startEverything(java.lang.String)
     */
    public void startEverything(String stackName)
    {
        throw new UnsupportedOperationException("(Transitional) This method should never get called");
    }
    
    /**
     * @see com.jalteza.infrastructure.context.Context#stopEverything()
     */
    public void stopEverything() {
        // Like containsContext and both startEverything variants, this throws on every call.
        throw new UnsupportedOperationException("(Transitional) This method should never get called");
    }
}
