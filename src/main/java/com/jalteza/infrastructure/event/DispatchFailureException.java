/*
 * Wraps a failure thrown while an event was dispatched, so that it names the event and carries
 * both the cause and the stack of the thread that handed the event over. A composite holding
 * exactly one failure is replaced by that failure. The event's recorded dispatch stack is printed
 * after the cause.
 */
package com.jalteza.infrastructure.event;

import com.jalteza.util.CompositeException;
import com.jalteza.util.Verify;

import java.io.PrintStream;
import java.io.PrintWriter;

public class DispatchFailureException extends RuntimeException
{
    /**
     * The event whose dispatch failed, read only when printing.
     */
    private final DispatchableEvent event;


    public DispatchFailureException(final DispatchableEvent event, Throwable cause)
    {
        // No cause is passed here because initCause may be called only once, and only if the
        // constructor left the cause unset; the cause is chosen after unwrapping below.
        super();

        Verify.argument(event != null);
        Verify.argument(cause != null);

        this.event = event;

        // a composite holding a single failure is reported as that failure
        if (cause instanceof CompositeException)
        {
            CompositeException ce = (CompositeException) cause;
            if (ce.size() == 1) cause = (Throwable) ce.iterator().next();
        }
        this.initCause(cause);
    }


    public void printStackTrace(final PrintStream out)
    {
        Verify.argument(out != null);
        synchronized (out)
        {
            // Output goes through a writer so both overloads share one format; the flush pushes
            // buffered text to the stream before the lock is released.
            final PrintWriter writer = new PrintWriter(out);
            printStackTrace(writer);
            writer.flush();
        }
    }


    public void printStackTrace(final PrintWriter out)
    {
        Verify.argument(out != null);
        synchronized (out)
        {
            out.println("an exception occurred while dispatching " + event.getClass().getName());
            getCause().printStackTrace(out);
            // This is the stack captured in setAwaitingDispatch, showing where the dispatch began.
            event.getDispatchStack().printStackTrace(out);
        }
    }
}
