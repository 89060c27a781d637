package com.jalteza.infrastructure.work;

/**
 * Indicates that a concurrency violation occurs during flushing
 * to the database. Occurs in the optimistic locking concurrency model 
 * when a current instance has an older version value than what is currently in a
 * persistent store.
 *
 * Reports that a retry is ok.
 */
public class ConcurrentWorkException
    extends PersistenceWorkException {

    /**
     * Constructs a ConcurrentWorkException with an explanatory message.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     */

    public ConcurrentWorkException(
            String message) {
        // The constructor used has no effect on retry: isOkToRetry returns true for every
        // instance.
        super(message);
    }

    /**
     * Constructs a ConcurrentWorkException with an explanatory message
     * and causing exception.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     * @param cause the exception causing this exceptional condition.
     */

    public ConcurrentWorkException(
            String message, 
            Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a ConcurrentWorkException with a causing exception but no message.
     * 
     * @param cause the exception causing this exceptional condition.
     */

    public ConcurrentWorkException(
            Throwable cause) {
        super(cause);
    }

    /**
     * Retrying is permitted for this condition.
     */
    public boolean isOkToRetry() {
        // This flag alone does not make UnitOfWork retry a commit. processForCommit retries only
        // DeadlockWorkException, so this exception ends the commit with an abort.
        return true;
    }
}
