/*
 * Dispatchable event carrying a command and the throwable that aborted it;
 * SynchronousExecutionServiceImpl raises it when queuing is interrupted or when a run fails.
 */
package com.jalteza.infrastructure.work.command;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.util.Verify;

public class CommandAbortedEvent extends DispatchableEvent {

    private final Throwable throwable;

    private final Command command;

    /**
     * Both command and throwable must be non-null, while the context goes to the DispatchableEvent
     * base.
     */
    public CommandAbortedEvent(Context context, Command command, Throwable throwable) {
        super(context);

        Verify.argumentNotNull(command, "command");
        Verify.argumentNotNull(throwable, "throwable");

        this.command = command;
        this.throwable = throwable;
    }

    public Throwable getThrowable()
    {
        return throwable;
    }
    
    public Command getCommand() {
        return command;
    }

}
