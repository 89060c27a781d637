/*
 * Shutdown notice that carries the RuntimeException behind it, on top of the Context passed to
 * DispatchableEvent; the constructor rejects a null cause, so getCause never returns null.
 */
package com.jalteza.infrastructure.event;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

/**
 * A ShutdownEvent signals a shutdown and carries the RuntimeException
 * which caused it.
 *
 */
public class ShutdownEvent extends DispatchableEvent {
    
    /**
     * Logger keyed by this class, which is resolved once through loadClass and cached in
     * shutdownEventClass.
     */
    private static final Logger logger = Logger.getLogger(ShutdownEvent.shutdownEventClass != null ? ShutdownEvent.shutdownEventClass : (ShutdownEvent.shutdownEventClass = loadClass("com.jalteza.infrastructure.event.ShutdownEvent")));

    private RuntimeException cause;

    public ShutdownEvent(Context context, RuntimeException cause) {
        super(context);
        // The cause must be non-null; it is checked only after the superclass constructor has run.
        Verify.argument(cause != null);
        this.cause = cause;
    }
    
    public RuntimeException getCause() {
        return cause;
    }
    
    static Class shutdownEventClass;

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError and rethrows any Throwable through
     * rethrow's unchecked generic cast.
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
