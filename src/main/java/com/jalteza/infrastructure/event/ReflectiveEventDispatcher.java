/*
 * Binds a consumer's handler method to one event class and delivers events to it by reflection
 * once the filter accepts them. The constructors check a given Method against the consumer and the
 * event class, while createDispatcher and createDispatchers find the handler methods themselves by
 * scanning the consumer's public methods through findCandidateHandlers. dispatchEvent asks the
 * filter held by EventDispatcher on every call, so the filter chosen at construction governs all
 * later deliveries.
 */
package com.jalteza.infrastructure.event;

import com.jalteza.util.ObjectUtils;
import com.jalteza.util.Verify;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * An EventDispatcher which delivers events by reflectively invoking a
 * handler method on the consumer.
 *
 */
public class ReflectiveEventDispatcher extends EventDispatcher {

    /**
     * The logger is keyed by this class, which is resolved once through loadClass and cached in
     * reflectiveEventDispatcherClass.
     */
    private static final Logger logger = Logger.getLogger(
    		ReflectiveEventDispatcher.reflectiveEventDispatcherClass != null ? 
    		ReflectiveEventDispatcher.reflectiveEventDispatcherClass :
    		(ReflectiveEventDispatcher.reflectiveEventDispatcherClass = loadClass("com.jalteza.infrastructure.event.ReflectiveEventDispatcher")));
    
    /**
     * MessageFormat pattern; its arguments are the event, the consumer and the filter, in that
     * order.
     */
    private static final String LOG_EVENT_FILTERED 
    	= "{0} not dispatched to {1} due to {2} filtering";
    
    /**
     * MessageFormat pattern; its arguments are the consumer, the handler method name and the
     * event, in that order.
     */
    private static final String LOG_EVENT_DISPATCHED 
    	= "dispatching event : {0}.{1}({2})";
    
    /**
     * Handler invoked on the consumer for each accepted event; the constructor sets it only after
     * every check has passed.
     */
    private Method method;

    public ReflectiveEventDispatcher(EventConsumer consumer,
                                      Class eventClass, Method method) {
        // A null filter is replaced by PassThroughFilter in the EventDispatcher constructor, so
        // this form passes every event to the handler.
        this(consumer, eventClass, null, method);
    }

    public ReflectiveEventDispatcher(EventConsumer consumer,
                                      Class eventClass, EventFilter filter,
                                      Method method) {
        super(consumer, eventClass, filter);
        Verify.argument(method != null);
        // The handler must be a void instance method of the consumer's class or a supertype,
        // taking exactly one parameter that can receive eventClass; for eventClass ShutdownEvent,
        // a ShutdownEvent or DispatchableEvent parameter passes but a SystemFailureEvent parameter
        // does not.
        Verify.argument(method.getDeclaringClass().isAssignableFrom(
                consumer.getClass()),
                "method must be a member of consumer");
        Verify.argument(Modifier.isPublic(method.getModifiers())
                || method.isAccessible(),
                "method parameter must be accessible");
        Verify.argument(!Modifier.isStatic(method.getModifiers()),
                "method must be an instance method");
        Verify.argument(method.getReturnType() == Void.TYPE
                && method.getParameterTypes().length == 1,
                "method has invalid signature");
        Verify.argument(method.getParameterTypes()[0].isAssignableFrom(eventClass),
                "method parameter must be assignment-compatible with eventClass");
        // Turning off reflective access checks lets invoke reach a public method declared in a
        // non-public class, which keeps IllegalAccessException out of dispatchEvent.
        method.setAccessible(true);
        this.method = method;
    }

    public void dispatchEvent(DispatchableEvent event) throws InvocationTargetException {
        Verify.argument(event != null);
        // The event may be any subtype of the handler's parameter type, not only eventClass
        // itself.
        Verify.argument(method.getParameterTypes()[0].isAssignableFrom(event
                .getClass()),
                "event must be assignment-compatible with method parameter");
        try {
            if (getFilter().accept(event)) {
            	// The debug check skips building the MessageFormat string when debug logging is
            	// off.
            	if (logger.isDebugEnabled()) {
            		logger.debug(MessageFormat.format(LOG_EVENT_DISPATCHED,
            			new Object[] {getConsumer(),method.getName(),event}));
            	}
            	// An exception thrown by the handler reaches the caller wrapped in
            	// InvocationTargetException.
            	method.invoke(getConsumer(), event);
            } else {
            	if (logger.isDebugEnabled()) {
                	logger.debug(MessageFormat.format(LOG_EVENT_FILTERED, 
                		new Object[] {event,getConsumer(), getFilter()}));
            	}
            }
        }
        catch (IllegalAccessException e) {
            // Illegal access should never occur since the constructor
            // makes the handler method accessible.
            assert false : "unreachable code";
        }
    }
    
    /**
     * Collects the consumer's public, non-static, void, one-parameter methods, inherited ones
     * included since getMethods returns them; with a null eventClass any parameter that is a
     * DispatchableEvent subtype qualifies, otherwise the parameter must be able to receive
     * eventClass.
     */
    private static Method[] findCandidateHandlers(Class consumer, 
    	Class eventClass) {
        List result = new ArrayList();
        Method methods[] = consumer.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method method = methods[i];
            if(!Modifier.isStatic(method.getModifiers()) &&
                    method.getReturnType() == Void.TYPE &&
                    method.getParameterTypes().length == 1) {
                if(eventClass == null) {
                    if((dispatchableEventClass != null ? dispatchableEventClass :
                            (dispatchableEventClass = loadClass("com.jalteza.infrastructure.event.DispatchableEvent"))).isAssignableFrom(method.getParameterTypes()[0])) {
                        result.add(method);
                    }
                } else {
                    if (method.getParameterTypes()[0].isAssignableFrom(eventClass)) {
                        result.add(method);
                    }
                }
            }
        }
        return (Method[]) result.toArray(new Method[result.size()]);
    }
    
    /**
     * With several candidates, each is keyed by the inheritance distance ObjectUtils reports
     * between its parameter type and the event class, and the method with the smallest key wins;
     * the assert expects no two candidates at the same distance, because TreeMap.put would let the
     * later one replace the earlier.
     */
    private static Method findEventHandler(Class consumer, Class event) {
        Method[] handlers = findCandidateHandlers(consumer, event);
        if(handlers.length == 0) {
            throw new IllegalArgumentException(
                "no suitable handlers for " +
                event.getName() +
                " could be found in " +
                consumer.getName());
        }
        if(handlers.length == 1) {
            return handlers[0];
        } else {
            assert handlers.length > 1;
            SortedMap sorted = new TreeMap();
            for (int i = 0; i < handlers.length; i++) {
                Integer distance = new Integer(
                        ObjectUtils.getInheritanceDistance(
                                handlers[i].getParameterTypes()[0], event));
                assert !sorted.containsKey(distance);
                sorted.put(distance, handlers[i]);
            }
            return (Method) sorted.get(sorted.firstKey());
        }
    }
    
    /**
     * Returns every handler candidate for any DispatchableEvent subtype, throwing
     * IllegalArgumentException when there are none or when two handlers share a parameter type,
     * since each parameter type becomes the event class of one dispatcher.
     */
    private static Method[] findEventHandlers(Class consumer) {
    	Method[] handlers = findCandidateHandlers(consumer, null);
    	assert handlers != null;
    	if(handlers.length == 0) {
    		throw new IllegalArgumentException(
    			"no suitable handlers for " +
    			"could be found in " +
    			consumer.getName());
    	}
    	else {
    		Set events = new HashSet();
    		for (int i = 0; i < handlers.length; i++) {
    			Method handler = handlers[i];
    			Class event = handler.getParameterTypes()[0];
    			if (!events.add(event)) {
    				throw new IllegalArgumentException(
    					"multiple ambiguous handlers found for " +
    					event.getName() +
    					" in " +
    					consumer.getName());
    			}
    		}
    		return handlers;
    	}
    }

    /**
     * eventClass is checked here before the search, because findEventHandler reads
     * eventClass.getName() when reporting a failure and the constructor's own checks run only
     * after a handler is found.
     */
    public static ReflectiveEventDispatcher createDispatcher(EventConsumer consumer, 
            Class eventClass, EventFilter filter) {
        Verify.argument(consumer != null);
        Verify.argument(eventClass != null);
        Verify.argument((dispatchableEventClass != null ? dispatchableEventClass : 
        		(dispatchableEventClass = loadClass("com.jalteza.infrastructure.event.DispatchableEvent"))).isAssignableFrom(eventClass),
                "eventClass must be assignment-compatible with DispatchableEvent");
        Method method = findEventHandler(consumer.getClass(), eventClass);
        return new ReflectiveEventDispatcher(consumer, eventClass, filter, method);
    }
    
    /**
     * Builds one dispatcher per handler, using each handler's parameter type as its event class
     * and sharing the same filter across all of them.
     */
    public static ReflectiveEventDispatcher[] createDispatchers(EventConsumer consumer, 
            EventFilter filter) {
        Verify.argument(consumer != null);
        Method[] handlers = findEventHandlers(consumer.getClass());
        ReflectiveEventDispatcher[] dispatchers = new ReflectiveEventDispatcher[handlers.length];
    	for (int i = 0; i < handlers.length; i++) {
    		Method handler = handlers[i];
    		dispatchers[i] = new ReflectiveEventDispatcher(consumer, handler.getParameterTypes()[0], filter, handler);
    	}
    	return dispatchers;
    }

    /**
     * Lazily filled class caches; dispatchableEventClass here is separate from the field of the
     * same name in EventDispatcher, which this class hides.
     */
    static Class reflectiveEventDispatcherClass;
    static Class dispatchableEventClass;

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, then rethrows any Throwable through
     * rethrow, whose unchecked generic cast lets it leave without a throws clause.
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
