/*
 * Routes events to registered consumers and dispatchers, within a managed lifecycle. A consumer
 * may be registered with an optional event type and an optional filter. isRegistered and
 * unregister take the same keys. Events are sent in one of three modes: immediate, on a new
 * thread, or asynchronous. The immediate mode reports failures as a CompositeException.
 */
package com.jalteza.infrastructure.event;

import com.jalteza.infrastructure.lifecycle.ManagedLifeCycle;
import com.jalteza.util.CompositeException;

public interface EventBus extends ManagedLifeCycle
{
    void register(EventConsumer consumer);

    void register(EventConsumer consumer, EventFilter filter);

    void register(EventConsumer consumer, Class eventType);

    void register(EventConsumer consumer, Class eventType, EventFilter filter);

    void register(EventDispatcher dispatcher);

    boolean isRegistered(EventConsumer consumer);

    boolean isRegistered(EventConsumer consumer, Class eventType);

    boolean isRegistered(EventConsumer consumer, Class eventType, EventFilter filter);

    boolean isRegistered(EventDispatcher dispatcher);

    void unregister(EventConsumer consumer);

    void unregister(EventConsumer consumer, Class eventType);

    void unregister(EventConsumer consumer, Class eventType, EventFilter filter);

    void unregister(EventDispatcher dispatcher);

    void dispatchImmediateEvent(DispatchableEvent event)
        throws CompositeException;

    void dispatchOnNewThread(DispatchableEvent event);

    void dispatchAsynchronousEvent(DispatchableEvent event);

    void handleDispatchFailure(DispatchableEvent event, Throwable t);

    /**
     * Blocks until the bus has no pending events; this wait can be interrupted.
     */
    void waitUntilEmpty()
        throws InterruptedException;
}
