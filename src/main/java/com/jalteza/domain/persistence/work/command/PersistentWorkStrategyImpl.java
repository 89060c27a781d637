/*
 * Runs a command inside one unit of work managed by the shared UnitOfWorkManager. execute
 * delegates to doWork, which begins the unit, runs the command, commits, and then tells the
 * command it committed. If anything fails, the matching handler aborts whatever unit is still
 * open, tells the command it aborted, and the error is rethrown. Assertions require that no unit
 * is active before execute starts or after it ends. RepeatableWorkStrategyImpl reuses doWork, the
 * handlers and abortActiveUnitOfWork to build its retry loop.
 */
package com.jalteza.domain.persistence.work.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.work.UnitOfWorkException;
import com.jalteza.infrastructure.work.UnitOfWorkManager;
import com.jalteza.infrastructure.work.command.Command;
import com.jalteza.infrastructure.work.command.WorkStrategyImpl;
import com.jalteza.util.Verify;

import org.apache.log4j.Logger;

/**
 * Class PersistentWorkStrategyImpl executes a command within a single unit of work.  The unit of work is committed
 * when the command completes, and aborted if the command fails.
 */
public class PersistentWorkStrategyImpl extends WorkStrategyImpl {
    private static final Logger logger = Logger.getLogger(PersistentWorkStrategyImpl.class);

    /**
     * Shared with subclasses, which drive the same manager through the protected methods below.
     */
    protected final UnitOfWorkManager uowManager;

    public  PersistentWorkStrategyImpl(UnitOfWorkManager uowManager)
    {
        this.uowManager = uowManager;
    }

    public Object execute(Command command) throws ApplicationException
    {
        Verify.argument(command != null, "Cannot execute a null command." );
        // doWork begins a fresh unit, so the caller must not already hold an active one.
        assert !uowManager.isCurrentUnitOfWorkActive();

        Object result = null;

        try
        {
            result = doWork(command);
        }
        catch (UnitOfWorkException uowException)
        {
            // A UnitOfWorkException is handled apart from other errors and rethrown as the same
            // object after the unit is aborted.
            handleUnitOfWorkException(command, uowException);
            throw uowException;
        }
        catch (Throwable t)
        {
            // Abort and notification happen before the error leaves, so no unit is left open when
            // the caller sees the failure.
            handleThrowable(command, t);
            ApplicationException.rethrow(t);
        }

        assert !uowManager.isCurrentUnitOfWorkActive();

        return result;
    }

    /**
     * Commit comes before enterPostCommittedState, so the command hears it committed only once the
     * commit has returned; a failure in execute or commit skips that call and reaches execute's
     * catch blocks.
     */
    protected Object doWork(Command command) throws ApplicationException
    {
        // start unit of work
        uowManager.beginUnitOfWork();

        // execute command
        if(logger.isDebugEnabled())
        {
            logger.debug("Executing command " + command);
        }
        Object result = command.execute();

        // commit unit of work
        uowManager.commitUnitOfWork();

        // indicate command committed
        command.enterPostCommittedState(result);

        return result;
    }

    protected void handleUnitOfWorkException(Command command,
                                             UnitOfWorkException uowException) throws ApplicationException
    {
        abortActiveUnitOfWork();
        command.enterPostAbortedState(uowException);
        assert !uowManager.isCurrentUnitOfWorkActive();
    }

    protected void handleThrowable(Command command, Throwable throwable) throws ApplicationException
    {
        abortActiveUnitOfWork();
        command.enterPostAbortedState(throwable);
        assert !uowManager.isCurrentUnitOfWorkActive();
    }

    /**
     * A failure can happen before beginUnitOfWork has opened a unit, so abort is called only when
     * the manager reports an active unit.
     */
    protected void abortActiveUnitOfWork() throws UnitOfWorkException
    {
        if(uowManager.isCurrentUnitOfWorkActive())
        {
            uowManager.abortUnitOfWork();
        }

        assert !uowManager.isCurrentUnitOfWorkActive();
    }
}
