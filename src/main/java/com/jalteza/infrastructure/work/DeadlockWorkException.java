package com.jalteza.infrastructure.work;

/**
 * Indicates that a deadlock exception occurred during database access.  Occurrence varies
 * depending on the nature of the database.  Recommended to always retry upon receipt
 * of this exception.
 *
 * Reports that a retry is ok.
 */
public class DeadlockWorkException
    extends PersistenceWorkException {

    /**
     * Constructs a DeadlockWorkException with an explanatory message.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     */

    public DeadlockWorkException(
            String message) {
        // The message should identify the failed statement. The commit logs it at debug level on
        // every failed attempt.
        super(message);
    }

    /**
     * Constructs a DeadlockWorkException with an explanatory message
     * and causing exception.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     * @param cause the exception causing this exceptional condition.
     */

    public DeadlockWorkException(
            String message, 
            Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a DeadlockWorkException with a causing exception but no message.
     * 
     * @param cause the exception causing this exceptional condition.
     */

    public DeadlockWorkException(
            Throwable cause) {
        super(cause);
    }

    /**
     * Retrying is permitted for this condition.
     */
    public boolean isOkToRetry() {
        // This is the only exception that processForCommit retries. It aborts the services, sleeps
        // for 0 to retryInterval-1 ms, and tries again until retryMax attempts are used.
        return true;
    }

}
