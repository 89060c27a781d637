package com.jalteza.infrastructure.event;

import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.lang.reflect.InvocationTargetException;

/**
 * EventDispatcher stores a reference to a method which is able to handle a particular event subtype
 * provided by an event source for the purposes of dispatching a DispatchableEvent to the object which
 *  method bound to this dispatcher.  It holds the EventConsumer which event handler method is
 *  bound to, the event type and the filter which should be applied to DispatchableEvents prior to
 *  delivery.
 *
 * @see DispatchableEvent
 * @see EventConsumer
 * @see EventFilter
 *
 */
public abstract class EventDispatcher {
    private final EventConsumer consumer;

    private final Class eventClass;

    private final EventFilter filter;

    protected EventDispatcher(EventConsumer consumer, Class eventClass,
                               EventFilter filter) {
        super();
        Verify.argument(consumer != null);
        Verify.argument(eventClass != null);
        // The DispatchableEvent class is looked up by name only on first use and then cached in a
        // static field. Later constructions reuse the cached Class.
        Verify.argument((dispatchableEventClass != null ? dispatchableEventClass :
                (dispatchableEventClass = loadClass("com.jalteza.infrastructure.event.DispatchableEvent"))).isAssignableFrom(eventClass),
                "eventClass must be assignment-compatible with DispatchableEvent");
        this.consumer = consumer;
        this.eventClass = eventClass;
        // A null filter becomes the shared PassThroughFilter. This means getFilter() never returns
        // null, and hashCode() can call filter.hashCode() directly.
        this.filter = filter == null ? PassThroughFilter.getInstance() : filter;
    }

    public EventConsumer getConsumer() {
        return consumer;
    }

    public Class getEventClass() {
        return eventClass;
    }

    public EventFilter getFilter() {
        return filter;
    }

    /**
     * Delivers the event to the consumer bound to this dispatcher.
     *
     * @param event
     *            a non-<code>null</code> object which derives from DispatchableEvent.
     * @throws InvocationTargetException
     */
    public abstract void dispatchEvent(DispatchableEvent event)
            throws InvocationTargetException;

    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (this == object) {
            return true;
        }
        // The classes must match exactly. Dispatchers of different subclasses are never equal,
        // even with the same consumer, event class and filter.
        if (this.getClass() != object.getClass()) {
            return false;
        }
        EventDispatcher rhs = (EventDispatcher)object;
        boolean result = true;
        result = result && ObjectUtils.equals(consumer, rhs.consumer);
        result = result && ObjectUtils.equals(eventClass, rhs.eventClass);
        result = result && ObjectUtils.equals(filter, rhs.filter);
        return result;
    }

    public int hashCode() {
        assert consumer != null;
        assert eventClass != null;
        assert filter != null;
        // Hashes are combined with XOR. Dispatchers that are equal have equal fields and therefore
        // the same hash.
        int result = 0;
        result ^= consumer.hashCode();
        result ^= eventClass.hashCode();
        result ^= filter.hashCode();
        return result;
    }

    static Class dispatchableEventClass;

    /**
     * A missing class surfaces as NoClassDefFoundError with the ClassNotFoundException as its
     * cause. rethrow() uses an unchecked generic cast, so any Throwable leaves unwrapped without
     * being declared.
     */
    static Class loadClass(java.lang.String className) {
        try {
            try {
                return Class.forName(className);
            }
            catch(ClassNotFoundException e) {
                throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

}
