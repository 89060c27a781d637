package com.jalteza.domain.persistence.work.command;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.work.UnitOfWorkException;
import com.jalteza.infrastructure.work.UnitOfWorkManager;
import com.jalteza.infrastructure.work.command.Command;
import com.jalteza.util.Verify;

/**
 * Class RepeatableWorkStrategyImpl is a work strategy which retries a command when its unit of work fails with a
 * recoverable exception.
 *
 * As a command executes, this work strategy implements its behavior according to the following:
 * <ul>
 *  <li> Begin a unit of work in persistent storage
 *  <li> If an exception occurs, abort the unit of work
 *  <li> If an unrecoverable exception occurs, indicate command execution failed and terminate
 *  <li> If a recoverable exception occurs, leave unit of work aborted
 *  <li> Retry up to N times, where N is a command-specified value
 *  <ul>
 *   <li> For each retry operation, begin a new unit of work
 *   <li> If an exception occurs, abort the unit of work
 *   <li> Until maximum retries reached, if an exception occurs, indicate the command execution should be retried
 *  </ul>
 *  <li> When the maximum is reached, indicate command execution failed and terminate
 * </ul>
 */
public class RepeatableWorkStrategyImpl extends PersistentWorkStrategyImpl
{
    public RepeatableWorkStrategyImpl(UnitOfWorkManager uowManager)
    {
        super(uowManager);
    }

    /**
     * The loop counter must track the command's own count, so each enterRetryState call must
     * advance getAttempt by exactly one, as the assert at the top of the loop requires.
     */
    public Object execute(Command command) throws ApplicationException
    {
        Verify.argument(command != null, "Cannot execute a null command." );

        int attempt = 0;
        UnitOfWorkException retryException;
        // A do-while runs at least one attempt, even when getMaxAttempts returns zero or less.
        do
        {
            assert !uowManager.isCurrentUnitOfWorkActive();
            assert command.getAttempt() == attempt;

            retryException = null;

            try
            {
                return doWork(command);
            }
            catch (UnitOfWorkException uowException)
            {
                // A command that is not repeatable, or an exception not marked ok to retry, gets
                // full abort handling and is rethrown at once.
                if (!command.isRepeatable() || !uowException.isOkToRetry())
                {
                    handleUnitOfWorkException(command, uowException);
                    throw uowException;
                }
                else
                {
                    // A retryable failure only aborts the unit of work; the command is not told of
                    // the abort unless retries run out.
                    abortActiveUnitOfWork();
                    retryException = uowException;
                }
            }
            catch (Throwable t)
            {
                handleThrowable(command, t);
                ApplicationException.rethrow(t);
            }

            assert !uowManager.isCurrentUnitOfWorkActive();

            attempt++;
            if (attempt >= command.getMaxAttempts())
            {
                break;
            }

            try
            {
                // An interrupt ends the delay and the retries, and keeps the interrupt status.
                Thread.sleep(command.getDelayTicks());
            }
            catch (InterruptedException ie)
            {
                Thread.currentThread().interrupt();
                break;
            }

            // With getMaxAttempts 3, doWork runs three times, and enterRetryState is called
            // only after the first two failures.
            command.enterRetryState(retryException);
        }
        while (attempt < command.getMaxAttempts());

        assert !uowManager.isCurrentUnitOfWorkActive();

        // The last recoverable exception becomes the cause of the final failure.
        UnitOfWorkException uowException =
            new UnitOfWorkException
                (
                    "Exceeded maximum retries [" + attempt + "] attempting to execute " + command,
                    retryException
                );
        handleUnitOfWorkException(command, uowException);
        throw uowException;
    }
}
