/*
 * Dispatchable event carrying a command and the result its execution returned, raised by the
 * synchronous processing thread after a successful run.
 */
package com.jalteza.infrastructure.work.command;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.util.Verify;

public class CommandCommittedEvent extends DispatchableEvent {

    private final Object commandResult;

    private final Command command;

    /**
     * Only the command is checked; the result may be null, as from a command that returns nothing.
     */
    public CommandCommittedEvent(Context context, Command command, Object commandResult) {
        super(context);

        Verify.argumentNotNull(command, "command");

        this.command = command;
        this.commandResult = commandResult;
    }

    public Object getCommandResult() {
        return commandResult;
    }
    
    public Command getCommand() {
        return command;
    }
    
}
