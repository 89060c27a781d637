/*
 * Routes DispatchableEvent objects to the dispatchers registered for their class. Delivery happens
 * in one of three ways: on the caller's thread, on a pooled thread, or through one background
 * thread that drains a queue. Registrations live in dispatchMap, keyed by event class or
 * interface, and every access locks that map. At dispatch time the lookup walks the event's
 * superclasses and interfaces, so a dispatcher registered for a supertype also receives subtypes.
 * doInitialize starts the queue thread, doPreStop drains and joins it, and doStop clears
 * registrations. Consumer failures are gathered and passed to handleDispatchFailure, which reports
 * them as SystemFailureEvents when anyone listens.
 */
package com.jalteza.infrastructure.event;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.jalteza.exception.SystemFailureException;
import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.infrastructure.util.GlobalThreadPool;
import com.jalteza.util.CompositeException;
import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Event bus that dispatches events to registered consumers, either
 * immediately on the calling thread or asynchronously through a dispatch thread.
 */
public class EventBusImpl extends ManagedLifeCycleImpl implements EventBus {
    private static final Logger logger = Logger.getLogger(EventBusImpl.class);
    private static final String LOG_DISPATCHER_REGISTERED = "registering {0} for {1} with {2}";
    private static final String LOG_DISPATCHER_UNREGISTERED = "unregistering {0} from {1} with {2}";
    private static final String LOG_EVENT_ENQUEUED = "adding {0} to event queue";
    /**
     * Marker compared by identity in DispatchThread.run. doPreStop queues it after every pending
     * event, and it tells the loop to stop once the queue is drained.
     */
    private static final Object SHUTDOWN_EVENT = new Object();
    /**
     * Marker queued by waitUntilEmpty. It is never dispatched; it only makes the thread take one
     * more item and then check whether the queue is empty, so waiters are notified.
     */
    private static final Object NULL_EVENT = new Object();
    /**
     * Maps an event class to a list of dispatchers in registration order. Registration, lookup,
     * removal and the clear in doStop all synchronize on this map.
     */
    private final Map dispatchMap;
    /**
     * Holds pending events plus the two marker objects. Only the dispatch thread takes from it.
     */
    private final LinkedQueue eventQueue;
    private DispatchThread dispatchThread;
    /**
     * Volatile because the dispatch thread clears it at the end of run while other threads read it
     * in dispatchAsynchronousEvent.
     */
    private volatile boolean isOperational = false;
    private InfrastructureContext context;
    /**
     * Per-dispatcher time in milliseconds above which a call is logged as a warning. doStart may
     * replace it from the "eventbus.time.tolerance" preference.
     */
    private long EVENTBUS_TOLERANCE = 500; // milliseconds
    /**
     * Looked up from the context on first use by getThreadPool, then cached.
     */
    private GlobalThreadPool threadPool;

    /**
     * Constructs an EventBusImpl object.
     */
    public EventBusImpl(InfrastructureContext context) {
        this.dispatchMap = new HashMap();
        this.eventQueue = new LinkedQueue();
        this.context = context;
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl#doStart()
     */
    protected void doStart() {
        super.doStart();
        // With no context, or no preference service, the 500 ms default is kept.
        if (context != null) {
            SystemPreferenceManager prefManager = (SystemPreferenceManager) context.getService(SystemPreferenceManager.class);
            if (prefManager != null) {
                // The current value is passed as the second argument, used when the preference is
                // not set.
                EVENTBUS_TOLERANCE = prefManager.getLong("eventbus.time.tolerance", EVENTBUS_TOLERANCE);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.event.EventBus#isOperational()
     */
    public boolean isOperational() {
        return this.isOperational;
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.event.EventBus#getRegistrationKey()
     */
    public Class getRegistrationKey() {
        return EventBus.class;
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl#doInitialize(java.lang.String)
     */
    protected void doInitialize(String name) {
        assert dispatchThread == null;
        super.doInitialize(name);
        // The thread must exist before isOperational becomes true, because
        // dispatchAsynchronousEvent checks the flag and then uses dispatchThread directly.
        startDispatchThread();
        isOperational = true;
        assert dispatchThread != null;
        assert dispatchThread.isAlive();
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl#doPreStop()
     */
    protected void doPreStop() {
        try {
            // Send the shutdown event to the dispatch thread and wait until it
            // has stopped.
            if (this.dispatchThread != null) {
                // The shutdown marker goes behind every event already queued, and run keeps
                // looping until the queue is empty, so all pending events are dispatched before
                // the join returns.
                this.eventQueue.put(SHUTDOWN_EVENT);
                this.dispatchThread.join();
                assert !this.dispatchThread.isAlive();
                this.dispatchThread = null;
            }
        }
        catch (InterruptedException ex) {
            // If the join is interrupted, dispatchThread is left set and the stop sequence
            // continues after this warning.
            logger.warn("thread interrupted", ex);
        }
        super.doPreStop();
        assert dispatchThread == null;
        assert eventQueue.isEmpty();
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl#doStop()
     */
    protected void doStop() {
        // Drops every registration for every class; a restarted bus begins with no dispatchers.
        synchronized (this.dispatchMap) {
            this.dispatchMap.clear();
        }
        super.doStop();
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.event.EventBus#register(com.jalteza.infrastructure.event.EventConsumer)
     */
    public void register(EventConsumer eventConsumer) {
        // The cast picks the EventFilter overload, since a bare null would match both this and the
        // Class overload.
        register(eventConsumer, (EventFilter)null);
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.event.EventBus#register(com.jalteza.infrastructure.event.EventConsumer, com.jalteza.infrastructure.event.EventFilter)
     */
    public void register(EventConsumer eventConsumer,
        EventFilter eventFilter) {
        Verify.argument(eventConsumer != null);
        // The duplicate check is by consumer across all classes, so a consumer already registered
        // for any class is rejected here.
        Verify.state(! isRegistered(eventConsumer), "duplicate registration");

        // One dispatcher is created per event type the consumer handles. Each goes through
        // register(EventDispatcher), which repeats the duplicate check for that dispatcher.
        EventDispatcher[] dispatchers = ReflectiveEventDispatcher.createDispatchers(eventConsumer, eventFilter);
        for (int i = 0; i < dispatchers.length; i++) {
            register(dispatchers[i]);
        }

        assert isRegistered(eventConsumer);
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.event.EventBus#register(com.jalteza.infrastructure.event.EventConsumer, java.lang.Class)
     */
    public void register(EventConsumer eventConsumer, Class eventClass) {
        register(eventConsumer, eventClass, null);
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.event.EventBus#register(com.jalteza.infrastructure.event.EventConsumer, java.lang.Class, com.jalteza.infrastructure.event.EventFilter)
     */
    public void register(EventConsumer eventConsumer, Class eventClass,
        EventFilter eventFilter) {
        Verify.argument(eventConsumer != null);
        Verify.argument(eventClass != null);
        // Accepts DispatchableEvent itself or any subclass or subinterface, since lookups later
        // walk the type hierarchy.
        Verify.argument(DispatchableEvent.class.isAssignableFrom(eventClass), "eventClass must be assignment-compatible with DispatchableEvent");
        // A duplicate here means the same consumer, class and equal filter. The same consumer may
        // be registered for one class several times with different filters.
        Verify.state(! isRegistered(eventConsumer, eventClass, eventFilter), "duplicate registration");

        EventDispatcher dispatcher = ReflectiveEventDispatcher.createDispatcher(eventConsumer, eventClass, eventFilter);
        register(dispatcher);

        assert isRegistered(eventConsumer, eventClass);
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.event.EventBus#register(com.jalteza.infrastructure.event.EventDispatcher)
     */
    public void register(EventDispatcher eventDispatcher) {
        Verify.argument(eventDispatcher != null);
        Verify.state(! isRegistered(eventDispatcher), "duplicate registration");
        assert eventDispatcher.getEventClass() != null;
        assert DispatchableEvent.class.isAssignableFrom(eventDispatcher.getEventClass());

        synchronized (this.dispatchMap) {
            // Keyed by the dispatcher's exact event class; matching of subtypes happens only at
            // dispatch time in getDispatchers.
            List dispatchers = (List)this.dispatchMap.get(eventDispatcher.getEventClass());
            if (dispatchers == null) {
                // Smallest possible initial capacity.
                dispatchers = new ArrayList(1);
                this.dispatchMap.put(eventDispatcher.getEventClass(), dispatchers);
            }
            // Appended at the end, so dispatchers for one class are called in the order they were
            // registered.
            dispatchers.add(eventDispatcher);
            logDispatcherRegistered(eventDispatcher);
        }

        assert isRegistered(eventDispatcher);
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.event.EventBus#isRegistered(com.jalteza.infrastructure.event.EventConsumer)
     */
    public boolean isRegistered(EventConsumer eventConsumer) {
        Verify.argument(eventConsumer != null);

        synchronized (this.dispatchMap) {
            // Tests each registered class with the two-argument isRegistered, which locks
            // dispatchMap again; Java monitors are reentrant, so the thread does not block on
            // itself.
            for (Iterator i = this.dispatchMap.keySet().iterator(); i.hasNext(); ) {
                Class eventClass = (Class)i.next();
                if (isRegistered(eventConsumer, eventClass)) {
                    return true;
                }
            }
        }

        return false;
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.event.EventBus#isRegistered(com.jalteza.infrastructure.event.EventConsumer, java.lang.Class)
     */
    public boolean isRegistered(EventConsumer eventConsumer, Class eventClass) {
        Verify.argument(eventConsumer != null);
        Verify.argument(eventClass != null);
        Verify.argument(DispatchableEvent.class.isAssignableFrom(eventClass), "eventClass must be assignment-compatible with DispatchableEvent");

        synchronized (this.dispatchMap) {
            // Exact-key lookup only. A consumer registered for a superclass is not reported as
            // registered for a subclass.
            List dispatchers = (List)this.dispatchMap.get(eventClass);

            if (dispatchers != null) {
                for (Iterator i = dispatchers.iterator(); i.hasNext(); ) {
                    EventDispatcher eventDispatcher = (EventDispatcher)i.next();
                    if (eventConsumer.equals(eventDispatcher.getConsumer())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.event.EventBus#isRegistered(com.jalteza.infrastructure.event.EventConsumer, java.lang.Class, com.jalteza.infrastructure.event.EventFilter)
     */
    public boolean isRegistered(EventConsumer eventConsumer, Class eventClass,
        EventFilter eventFilter) {
        Verify.argument(eventConsumer != null);
        Verify.argument(eventClass != null);
        Verify.argument(DispatchableEvent.class.isAssignableFrom(eventClass), "eventClass must be assignment-compatible with DispatchableEvent");

        synchronized (this.dispatchMap) {
            List dispatchers = (List)this.dispatchMap.get(eventClass);

            if (dispatchers != null) {
                for (Iterator i = dispatchers.iterator(); i.hasNext(); ) {
                    EventDispatcher eventDispatcher = (EventDispatcher)i.next();
                    // The filter may be null, because the shorter register overloads pass null, so
                    // both values are compared through ObjectUtils.equals instead of calling
                    // equals on them.
                    if (ObjectUtils.equals(eventConsumer, eventDispatcher.getConsumer()) &&
                        ObjectUtils.equals(eventFilter, eventDispatcher.getFilter())) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.event.EventBus#isRegistered(com.jalteza.infrastructure.event.EventDispatcher)
     */
    public boolean isRegistered(EventDispatcher eventDispatcher) {
        Verify.argument(eventDispatcher != null);
        assert eventDispatcher.getEventClass() != null;
        assert DispatchableEvent.class.isAssignableFrom(eventDispatcher.getEventClass());

        synchronized (this.dispatchMap) {
            List dispatchers = (List)this.dispatchMap.get(eventDispatcher.getEventClass());
            if (dispatchers != null) {
                // Relies on the dispatcher's equals, so an equal but distinct dispatcher object
                // also counts as registered.
                return dispatchers.contains(eventDispatcher);
            }
        }

        return false;
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.event.EventBus#unregister(com.jalteza.infrastructure.event.EventConsumer)
     */
    public void unregister(EventConsumer eventConsumer) {
        Verify.argument(eventConsumer != null);
        // Fails unless the consumer is registered under at least one class.
        Verify.state(isRegistered(eventConsumer));

        synchronized (this.dispatchMap) {
            // Removes the consumer's dispatchers from every class list. A list that becomes empty
            // stays in the map as an empty entry.
            for (Iterator i = this.dispatchMap.values().iterator(); i.hasNext(); ) {
                List dispatchers = (List)i.next();
                for (Iterator j = dispatchers.iterator(); j.hasNext(); ) {
                    EventDispatcher eventDispatcher = (EventDispatcher)j.next();
                    if (eventConsumer.equals(eventDispatcher.getConsumer())) {
                        // Removing through the iterator lets the loop continue over the same list
                        // without a concurrent modification error.
                        j.remove();
                        logDispatcherUnregistered(eventDispatcher);
                    }
                }
            }
        }

        assert (! isRegistered(eventConsumer));
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.event.EventBus#unregister(com.jalteza.infrastructure.event.EventConsumer, java.lang.Class)
     */
    public void unregister(EventConsumer eventConsumer, Class eventClass) {
        Verify.argument(eventConsumer != null);
        Verify.argument(eventClass != null);
        Verify.argument(DispatchableEvent.class.isAssignableFrom(eventClass), "eventClass must be assignment-compatible with DispatchableEvent");
        // Only checks that the consumer is registered somewhere. If it has no dispatcher under
        // eventClass, the loop below removes nothing and the method returns normally.
        Verify.state(isRegistered(eventConsumer), "consumer is not registered");

        synchronized (this.dispatchMap) {
            List dispatchers = (List)this.dispatchMap.get(eventClass);
            if (dispatchers != null) {
                for (Iterator i = dispatchers.iterator(); i.hasNext(); ) {
                    EventDispatcher eventDispatcher = (EventDispatcher)i.next();
                    // Removes every dispatcher of this consumer for exactly this class, whatever
                    // its filter.
                    if (eventConsumer.equals(eventDispatcher.getConsumer())) {
                        i.remove();
                        logDispatcherUnregistered(eventDispatcher);
                    }
                }
            }
        }

        assert (! isRegistered(eventConsumer, eventClass));
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.event.EventBus#unregister(com.jalteza.infrastructure.event.EventConsumer, java.lang.Class, com.jalteza.infrastructure.event.EventFilter)
     */
    public void unregister(EventConsumer eventConsumer, Class eventClass,
        EventFilter eventFilter) {
        Verify.argument(eventConsumer != null);
        Verify.argument(eventClass != null);
        Verify.argument(DispatchableEvent.class.isAssignableFrom(eventClass));
        // Unlike the two-argument form, this requires an exact consumer, class and filter match
        // before removing anything.
        Verify.state(isRegistered(eventConsumer, eventClass, eventFilter), "consumer is not registered");

        synchronized (this.dispatchMap) {
            List dispatchers = (List)this.dispatchMap.get(eventClass);
            if (dispatchers != null) {
                for (Iterator i = dispatchers.iterator(); i.hasNext(); ) {
                    EventDispatcher eventDispatcher = (EventDispatcher)i.next();
                    if (ObjectUtils.equals(eventConsumer, eventDispatcher.getConsumer()) &&
                        ObjectUtils.equals(eventFilter, eventDispatcher.getFilter())) {
                        i.remove();
                        logDispatcherUnregistered(eventDispatcher);
                    }
                }
            }
        }

        assert (! isRegistered(eventConsumer, eventClass, eventFilter));
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.event.EventBus#unregister(com.jalteza.infrastructure.event.EventDispatcher)
     */
    public void unregister(EventDispatcher eventDispatcher) {
        Verify.argument(eventDispatcher != null);
        Verify.state(isRegistered(eventDispatcher), "dispatcher is not registered");
        assert eventDispatcher.getEventClass() != null;
        assert DispatchableEvent.class.isAssignableFrom(eventDispatcher.getEventClass());

        synchronized (this.dispatchMap) {
            boolean unregistered = false;
            List dispatchers = (List)this.dispatchMap.get(eventDispatcher.getEventClass());
            if (dispatchers != null) {
                // List.remove takes out only the first equal element. register rejects duplicates,
                // so at most one is present.
                unregistered = dispatchers.remove(eventDispatcher);
            }
            assert unregistered;
            logDispatcherUnregistered(eventDispatcher);
        }

        assert (! isRegistered(eventDispatcher));
    }

    /**
     * Builds the message only when debug logging is on, avoiding the formatting cost otherwise.
     */
    private void logDispatcherRegistered(EventDispatcher eventDispatcher) {
        assert eventDispatcher != null;
        if (logger.isDebugEnabled()) {
            Object[] args = { eventDispatcher.getConsumer(), eventDispatcher.getEventClass().getName(), eventDispatcher.getFilter() };
            logger.debug(MessageFormat.format(LOG_DISPATCHER_REGISTERED, args));
        }
    }

    private void logDispatcherUnregistered(EventDispatcher eventDispatcher) {
        assert eventDispatcher != null;
        if (logger.isDebugEnabled()) {
            Object[] args = { eventDispatcher.getConsumer(), eventDispatcher.getEventClass().getName(), eventDispatcher.getFilter() };
            logger.debug(MessageFormat.format(LOG_DISPATCHER_UNREGISTERED, args));
        }
    }

    private List getDispatchers(Class eventClass) {
        assert eventClass != null;

        // Returns a new list, so dispatchEvent runs outside the lock and registrations changed
        // during delivery do not affect the current pass.
        List dispatchers = new ArrayList();

        synchronized (this.dispatchMap) {
            for (Class clazz = eventClass; clazz != null; clazz = clazz.getSuperclass()) {
                // Iterate dispatched event class and all its super classes.
                List declaredDispatchers = (List)this.dispatchMap.get(clazz);
                if (declaredDispatchers != null) {
                    dispatchers.addAll(declaredDispatchers);
                }
                // Iterate implemented interfaces.
                Class[] interfaces = clazz.getInterfaces();
                for (int i = 0; i < interfaces.length; i++) {
                    // The recursive call locks dispatchMap again on the same thread, which
                    // reentrant monitors allow.
                    dispatchers.addAll(getDispatchers(interfaces[i]));
                }
            }
        }
        
        return dispatchers;
    }

    private void dispatchEvent(DispatchableEvent event)
        throws CompositeException {
        assert event != null;
        // Both public entry points set the awaiting state before calling here.
        assert event.isAwaitingDispatch();
        
        CompositeException exception = null;
        
        List dispatchers = getDispatchers(event.getClass());
        for (Iterator i = dispatchers.iterator(); i.hasNext(); ) {
            try {
                long startTime = System.currentTimeMillis();
                EventDispatcher dispatcher = (EventDispatcher)i.next();
                dispatcher.dispatchEvent(event);
                long timeSpent = System.currentTimeMillis() - startTime;
                // With the default 500 ms tolerance, a call taking 730 ms is logged as a warning.
                // With debug enabled, every call is logged at warn level regardless of time.
                if (timeSpent > EVENTBUS_TOLERANCE || logger.isDebugEnabled()) {
                    logger.warn("It took " + timeSpent + " millis to dispatch  " + dispatcher.getConsumer() + ", " + dispatcher.getEventClass());
                }
            }
            catch (InvocationTargetException ex) {
                if (exception == null) {
                    exception = new CompositeException();
                }
                // Stores the consumer's own exception, unwrapped, and lets the loop continue to
                // the remaining dispatchers.
                exception.add(ex.getTargetException());
            }
        }

        // Marked dispatched even when some dispatchers failed, so the event cannot be submitted
        // again.
        event.setDispatched();

        // Thrown only after every dispatcher has run, carrying all collected failures together.
        if (exception != null && exception.isEmpty() == false) {
            throw exception;
        }
    }

    /**
     * Returns once the task is handed to the pool. Collected consumer failures are logged and
     * routed to handleDispatchFailure on the pool thread; other exceptions, such as a failed
     * Verify check, are not caught here.
     */
    public void dispatchOnNewThread(final DispatchableEvent event) {
        getThreadPool().executeAsynchronously(new Runnable() {
            public void run() {
                try {
                    dispatchImmediateEvent(event);
                }
                catch (CompositeException e) {
                    logger.error("Failed dispatch event.", e);
                    handleDispatchFailure(event, e);
                }
            }
        });
    }
    
    private GlobalThreadPool getThreadPool() {
        if (threadPool == null) {
            // Requires a non-null context the first time; the result is cached for later calls.
            threadPool = (GlobalThreadPool)this.context.getService(GlobalThreadPool.class);
        }
        return threadPool;
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.event.EventBus#dispatchImmediateEvent(com.jalteza.infrastructure.event.DispatchableEvent)
     */
    public void dispatchImmediateEvent(DispatchableEvent event)
        throws CompositeException {
        Verify.argument(event != null);
        Verify.argument(event.isDispatchable(), "event has already been dispatched");
        // Needs no dispatch thread; any state except uninitialized, stopped or disposed is
        // allowed.
        Verify.state(! isUninitialized() && ! isStopped() && ! isDisposed());

        // Moves the event out of the dispatchable state, so a second submission fails the check
        // above.
        event.setAwaitingDispatch();
        dispatchEvent(event);

        assert event.isDispatched();
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.event.EventBus#dispatchAsynchronousEvent(com.jalteza.infrastructure.event.DispatchableEvent)
     */
    public void dispatchAsynchronousEvent(DispatchableEvent event) {
        Verify.argument(event != null);
        Verify.argument(event.isDispatchable(), "event has already been dispatched");
        // True only from doInitialize until the dispatch thread leaves its loop.
        Verify.state(isOperational());
        assert this.dispatchThread != null;

        // Marked before queueing so that dispatchEvent's awaiting-dispatch assertion holds when
        // the thread later takes it.
        event.setAwaitingDispatch();

        // The thread can die while isOperational is still true, because the catch in run skips
        // resetting the flag. The failure is reported and then thrown to the caller.
        if (! this.dispatchThread.isAlive()) {
            SystemFailureException ex = new EventBusFailureException("the dispatch thread is not running");
            handleDispatchFailure(event, ex);
            throw ex;
        }

        try {
            if (logger.isDebugEnabled()) {
                logger.debug(MessageFormat.format(LOG_EVENT_ENQUEUED, event));
            }
            // LinkedQueue is unbounded, so put does not wait for space; that is why the interrupt
            // branch below is asserted unreachable.
            this.eventQueue.put(event);
        }
        catch (InterruptedException ex) {
            assert false : "unreachable code";
            logger.error("interrupted while enqueueing event", ex);
        }
    }

    /* (non-Javadoc)
     * @see com.jalteza.infrastructure.event.EventBus#handleDispatchFailure(com.jalteza.infrastructure.event.DispatchableEvent, java.lang.Throwable)
     */
    public void handleDispatchFailure(DispatchableEvent event, Throwable cause) {
        Verify.argument(event != null);
        Verify.argument(cause != null);

        // Everything is wrapped in a catch of Throwable so that reporting a failure never throws
        // back into the dispatch loop or to the caller.
        try {
            DispatchFailureException ex =
                new DispatchFailureException(event, cause);

            // Failures are reported as SystemFailureEvents only when someone listens for them and
            // the failed event is not itself a SystemFailureEvent. Otherwise they are only logged.
            List dispatchers = getDispatchers(SystemFailureEvent.class);
            // A failed SystemFailureEvent is only logged, never re-reported, which prevents
            // failure reports from producing endless further reports.
            if (event instanceof SystemFailureEvent) {
                logger.error("Failed to dispatch SystemFailureEvent", ex);
            }
            else if (dispatchers.isEmpty()) {
                logger.error("No event dispatcher for SystemFailureEvent", ex);
            }
            else {
                SystemFailureEvent failureEvent = new SystemFailureEvent(context, ex);
                // Uses a pool thread when the context provides one; otherwise the report is
                // dispatched synchronously on this thread.
                if (context != null && context.containsService(GlobalThreadPool.class)) {
                    try{
                        dispatchOnNewThread(failureEvent);
                    }
                    catch (Exception e) {
                        logger.error("Exception attempting to dispatch SystemFailureEvent: " + failureEvent, e);
                        // A fresh SystemFailureEvent is built for the synchronous attempt instead
                        // of reusing the one handed to the pool.
                        dispatchImmediateEvent(new SystemFailureEvent(context, ex));
                    }
                }
                else {
                    dispatchImmediateEvent(new SystemFailureEvent(context, ex));
                }
            }
        }
        catch (Throwable t) {
            logger.error("Unable to handle dispatch failure for event: " + event + "; cause: " + cause, t);
        }
    }

    /**
     * Called only from doInitialize; the assertion rejects starting a second thread.
     */
    private void startDispatchThread() {
        assert dispatchThread == null;

        this.dispatchThread = new DispatchThread();
        this.dispatchThread.start();

        assert this.dispatchThread != null;
        assert this.dispatchThread.isAlive();
    }

    public void waitUntilEmpty() throws InterruptedException {
        Verify.state(dispatchThread != null);
        // Waiting from the dispatch thread itself would deadlock, since that thread must run to
        // deliver the notification.
        Verify.state(! Thread.currentThread().equals(dispatchThread));

        this.dispatchThread.waitUntilEmpty();
    }

    // -------------------------------------------------------------------------
    private class DispatchThread extends Thread {
        private final Object waitObject = new Object();

        public DispatchThread() {
            super("ICE: EventBus Dispatch Thread");
        }

        /**
         * The marker is queued while holding waitObject, and wait releases it. The dispatch
         * thread's notify block also locks waitObject, so the notification cannot slip in between
         * the put and the wait.
         */
        public void waitUntilEmpty() throws InterruptedException {
            synchronized (this.waitObject) {
                eventQueue.put(NULL_EVENT);
                this.waitObject.wait();
            }
        }

        public void run() {
            try {
                boolean shutdown = false;

                // Keeps looping after the shutdown marker until the queue is empty. For example,
                // with [A, SHUTDOWN, B] queued, A is dispatched, shutdown becomes true, B is still
                // dispatched, and then the loop ends.
                while (! shutdown || ! eventQueue.isEmpty()) {
                    // Blocks while the queue is empty.
                    Object obj = eventQueue.take();
                    if (obj == SHUTDOWN_EVENT) {
                        shutdown = true;
                    }
                    else if (obj != NULL_EVENT) {
                        DispatchableEvent event = (DispatchableEvent)obj;
                        try {
                            dispatchEvent(event);
                        }
                        catch (Throwable t) {
                            handleDispatchFailure(event, t);
                        }
                    }
                    // Runs after every item, markers included, so waitUntilEmpty callers wake as
                    // soon as the queue is found empty.
                    synchronized (this.waitObject) {
                        if (eventQueue.isEmpty()) {
                            this.waitObject.notifyAll();
                        }
                    }
                }
                // Cleared after draining, so later asynchronous submissions fail the isOperational
                // check.
                isOperational = false;

                assert eventQueue.isEmpty();
            }
            catch (Throwable t) {
                logger.fatal("dispatch thread interrupted", t);
            }
        }
    }
}
