/*
 * Base Command that caches validation, counts retry attempts and supplies defaults: one attempt, a
 * delay of DEFAULT_DELAY_TICKS, asynchronous execution, and empty state hooks that subclasses fill
 * in through the protected do methods.
 */
package com.jalteza.infrastructure.work.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.work.UnitOfWorkException;
import com.jalteza.util.Verify;

/**
 * Convenience implementation of Command.
 */
public abstract class CommandImpl implements Command {

    public static final int SINGLE_ATTEMPT = 1;

    public static final int DEFAULT_MAX_ATTEMPTS = 10;

    public static final int DEFAULT_DELAY_TICKS = 50;

    protected Context context;

    /**
     * Both start false and validate sets them together, so canExecute becomes true only once this
     * base validate has run.
     */
    protected boolean isValidated;
    protected boolean canExecute;

    protected int attempt;

    protected CommandImpl(Context context) {
        isValidated = false;
        attempt = 0;

        Verify.argument(context != null,
                        "Attempt to instantiate a command with a null context.");

        this.context = context;
    }

    /**
     * Validates at most once as long as validation succeeds; if validate throws, isValidated stays
     * false and the next call validates again. Subclasses that override validate must call this
     * base version for the answer to become true.
     */
    public final boolean canExecute() {
        if (!isValidated) {
            try {
                validate();
            }
            catch (ApplicationException e) {
                canExecute = false;
            }
        }

        return canExecute;
    }

    public void validate() throws ApplicationException {
        isValidated = true;
        canExecute = true;
    }

    public final void enterPostCommittedState(Object commandResult) throws ApplicationException {
        doPostCommittedState(commandResult);
    }

    public final void enterPostAbortedState(Throwable throwable) throws ApplicationException {
        doPostAbortedState(throwable);
    }

    /**
     * attempt starts at 0 and is raised before the hook runs, so the first retry hook sees 1.
     */
    public final void enterRetryState(UnitOfWorkException uowException) throws ApplicationException {
        attempt++;
        doRetryState(uowException);
    }

    protected void doPostCommittedState(Object commandResult) throws ApplicationException {
        // no behavior by default
    }

    protected void doPostAbortedState(Throwable throwable) throws ApplicationException {
        // no behavior by default
    }

    protected void doRetryState(UnitOfWorkException uowException) throws ApplicationException {
        // no behavior by default
    }

    public int getMaxAttempts() {
        return SINGLE_ATTEMPT;
    }

    public int getAttempt() {
        return attempt;
    }

    /**
     * With the default of SINGLE_ATTEMPT this is false; a subclass returning DEFAULT_MAX_ATTEMPTS
     * (10) makes it true.
     */
    public boolean isRepeatable() {
        return getMaxAttempts() > SINGLE_ATTEMPT;
    }

    public long getDelayTicks() {
        return DEFAULT_DELAY_TICKS;
    }

    public boolean isSynchronous() {
        return false;
    }
}
