package com.jalteza.infrastructure.event;

/**
 *	A <b>PassThroughFilter</b> is a trivial implementation
 *	of the EventFilter interface which always returns true.
 *
 *  The purpose of this class is to be the default EventFilter
 * used by sources which do not otherwise register any filters
 * (a lack of a matching filter in this case should not result in 
 * an exception; rather, the lack of a filter should be interpreted
 * as a filter which returns true).
 *
 * (For more information, see {@link EventFilter}).
 *
 */
public final class PassThroughFilter implements EventFilter {
    
    public static PassThroughFilter getInstance() {
        return instance;
    }
    
    private static final PassThroughFilter instance = new PassThroughFilter();
    
    /**
     * This implementation always returns true.
     * 
     * @see
     * com.jalteza.infrastructure.event.EventFilter#accept(com.jalteza.infrastructure.event.DispatchableEvent)
     */
    public boolean accept(DispatchableEvent event) {
        return true;
    }
    
    /**
     * Returns true if the obj is a PassThroughFilter.
     */
    public boolean equals(Object obj) {
        // Every PassThroughFilter equals every other one. So a dispatcher built with a null filter
        // equals one built with an explicit PassThroughFilter.
        return obj instanceof PassThroughFilter;
    }

    public int hashCode() {
        // The hash is that of the class object, so it is the same for every instance and agrees
        // with equals(). The class is looked up by name once and then cached.
        return (passThroughFilterClass != null ? passThroughFilterClass : (passThroughFilterClass = loadClass("com.jalteza.infrastructure.event.PassThroughFilter"))).hashCode();
    }

    static Class passThroughFilterClass;

    /**
     * A missing class is rethrown unchecked as NoClassDefFoundError, wrapping the
     * ClassNotFoundException.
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
