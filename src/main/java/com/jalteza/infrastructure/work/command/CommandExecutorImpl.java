/*
 * Runs a command through a WorkStrategy, and routes synchronous commands through a
 * SynchronousExecutionService first. A synchronous command's executor is executed twice. The
 * caller's call queues the executor and returns null, and the service's processing thread later
 * calls execute again, which then goes to the strategy.
 */
package com.jalteza.infrastructure.work.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.util.Verify;

public class CommandExecutorImpl implements CommandExecutor {

    private final Command command;

    private final WorkStrategy strategy;

    private final SynchronousExecutionService synchronousExecutionService;

    /**
     * Set on the first execute of a synchronous command and never cleared, so every later call
     * goes straight to the strategy.
     */
    private boolean isRedirected = false;

    /**
     * Usable only with non-synchronous commands; a synchronous one fails the invariant check
     * because the service is null.
     */
    public CommandExecutorImpl(Command command, WorkStrategy strategy) {
        this(command, strategy, null);
    }

    public CommandExecutorImpl(Command command,
                               WorkStrategy strategy,
                               SynchronousExecutionService synchronousExecutionService) {
        Verify.argumentNotNull(command, "command");
        Verify.argumentNotNull(strategy, "strategy");

        this.command = command;
        this.strategy = strategy;
        this.synchronousExecutionService = synchronousExecutionService;

        // check invariant
        Verify.state(!command.isSynchronous() || this.synchronousExecutionService != null,
                     "CommandExecutor containing synchronous command has null reference to synchronous command executor");
        Verify.state(command.isSynchronous() || this.synchronousExecutionService == null,
                     "CommandExecutor containing non-synchronous command has reference to synchronous command executor");
    }

    public Command getCommand() {
        return command;
    }

    public boolean canExecute() {
        return command.canExecute();
    }

    public void validate() throws ApplicationException {
        command.validate();
    }

    public boolean isSynchronous() {
        return command.isSynchronous();
    }

    public Object execute() throws ApplicationException {
        if (!command.isSynchronous()) {
            assert synchronousExecutionService == null;

            return strategy.execute(command);
        }
        else {

            // first time through with a synchronous command, dispatch to the synchronous processor
            assert synchronousExecutionService != null;

            // second time through (isRedirected), call on the strategy like the non-synchronous stuff
            if (isRedirected) {
                return strategy.execute(command);
            }

            // The flag is set before queuing, so when the processing thread calls back into
            // execute it takes the strategy branch instead of queuing again.
            isRedirected = true;
            synchronousExecutionService.executeSynchronous(this);
            return null;
        }
    }

    public String toString() {
        return new StringBuffer()
            .append(super.toString())
            .append(".")
            .append(command)
            .toString();
    }

}
