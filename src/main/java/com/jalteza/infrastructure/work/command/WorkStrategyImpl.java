/*
 * Default strategy that executes the command and then calls its post-committed hook; a throwable
 * from either step triggers the post-aborted hook before it is rethrown.
 */
package com.jalteza.infrastructure.work.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.util.Verify;

public class WorkStrategyImpl implements WorkStrategy {

    public Object execute(Command command) throws ApplicationException {
        Verify.argument(command != null, "Cannot execute a null command.");

        try {
            return doWork(command);
        } catch (Throwable t) {
            // If the post-committed hook itself throws, the command gets the post-aborted hook as
            // well, and an exception from handleThrowable replaces t.
            handleThrowable(command, t);
            ApplicationException.rethrow(t);

            // reached only if rethrow returns without throwing
            return null;
        }
    }

    protected Object doWork(Command command) throws ApplicationException {
        Object result = command.execute();
        command.enterPostCommittedState(result);

        return result;
    }

    protected void handleThrowable(Command command, Throwable throwable) throws ApplicationException {
        command.enterPostAbortedState(throwable);
    }
}
