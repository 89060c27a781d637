/*
 * An event that moves through three states: dispatchable, then awaiting dispatch, then dispatched.
 * The bus must call the package-private setAwaitingDispatch and then setDispatched in that order.
 * Both flags and the recorded stack are guarded by the event's own monitor. setDispatched wakes
 * any thread blocked in waitUntilDispatched. The dispatch methods all go through the context's
 * event bus, except that an active unit of work makes dispatchAsynchronously register the event
 * there instead.
 */
package com.jalteza.infrastructure.event;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierFactory;
import com.jalteza.infrastructure.work.WorkableImpl;
import com.jalteza.util.CompositeException;
import com.jalteza.util.Verify;

public abstract class DispatchableEvent extends WorkableImpl
{
    protected Identifier id;
    private boolean awaitingDispatch;
    private boolean dispatched;
    private Throwable dispatchStack;


    protected DispatchableEvent(final Context context)
    {
        super(context);

        // The context must provide an IdentifierFactory service, or this lookup cannot yield an
        // id.
        final IdentifierFactory factory = (IdentifierFactory) context.getService(IdentifierFactory.class);
        id = factory.create();
    }


    protected DispatchableEvent(final Context context, final Identifier id)
    {
        super(context);

        // Unlike the other constructor, the supplied id is wrapped together with the runtime event
        // class rather than used as is.
        this.id = new EventIdentifier(getClass(), id);
    }


    public boolean isPersistent()
    {
        return false;
    }


    public boolean isChanged()
    {
        return true;
    }


    public Identifier getId()
    {
        return id;
    }


    public synchronized boolean isAwaitingDispatch()
    {
        return awaitingDispatch;
    }


    synchronized void setAwaitingDispatch()
    {
        // Marking an event twice would overwrite the first recorded stack.
        assert !isAwaitingDispatch();

        awaitingDispatch = true;

        // record the dispatching thread's stack, without this method's own frame
        dispatchStack = new Throwable(this.getClass().getName() + " was dispatched by the following thread: ");
        final StackTraceElement[] stack = dispatchStack.getStackTrace();
        // Element 0 is this method's own frame, so a stack of 6 frames becomes 5, starting at the
        // caller.
        final StackTraceElement[] newStack = new StackTraceElement[stack.length - 1];
        System.arraycopy(stack, 1, newStack, 0, newStack.length);
        dispatchStack.setStackTrace(newStack);

        assert isAwaitingDispatch();
    }


    public synchronized Throwable getDispatchStack()
    {
        return dispatchStack;
    }


    public synchronized boolean isDispatchable()
    {
        // Once dispatched is set it is never cleared, so an event can go through this cycle only
        // once.
        return !isAwaitingDispatch() && !isDispatched();
    }


    public synchronized boolean isDispatched()
    {
        return dispatched;
    }


    synchronized void setDispatched()
    {
        assert isAwaitingDispatch();
        assert !isDispatched();

        awaitingDispatch = false;
        dispatched = true;
        // notifyAll releases threads waiting in waitUntilDispatched; the synchronized modifier
        // supplies the monitor it requires.
        notifyAll();

        assert !isAwaitingDispatch();
        assert isDispatched();
    }


    public void dispatchAsynchronously()
    {
        Verify.state(isDispatchable());

        // Inside an active unit of work the event is registered as created rather than sent to the
        // bus now.
        if (getUnitOfWorkManager().isCurrentUnitOfWorkActive()) registerCreated();
        else getContext().getEventBus().dispatchAsynchronousEvent(this);
    }


    public void dispatchImmediately()
        throws CompositeException
    {
        getContext().getEventBus().dispatchImmediateEvent(this);
    }


    public void dispatchOnNewThread()
    {
        getContext().getEventBus().dispatchOnNewThread(this);
    }


    public void handleDispatchFailure(final Throwable failure)
    {
        getContext().getEventBus().handleDispatchFailure(this, failure);
    }


    public void enterPostCreatedState()
    {
        getContext().getEventBus().dispatchAsynchronousEvent(this);
    }


    public synchronized void waitUntilDispatched()
        throws InterruptedException
    {
        assert !getUnitOfWorkManager().isCurrentUnitOfWorkActive();
        // Waiting only makes sense once the event is awaiting dispatch or already dispatched.
        Verify.state(!isDispatchable());
        while (!dispatched) wait();
        assert isDispatched();
    }
}
