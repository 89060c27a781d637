package com.jalteza.infrastructure.work;

import com.jalteza.exception.SystemFailureException;

/**
 * Indicates that a workable was redundantly registered with a unit of work.
 * Can occur in almost any concurrency model.  
 */
public class ConcurrentWorkRegistrationException
    extends SystemFailureException {

    /**
     * Constructs a ConcurrentWorkRegistrationException with an explanatory message.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     */

    public ConcurrentWorkRegistrationException(
            String message) {
        // Thrown when a workable is registered, not during commit. Because it is a
        // SystemFailureException, it never passes through the UnitOfWorkException retry path in
        // processForCommit.
        super(message);
    }

    /**
     * Constructs a ConcurrentWorkRegistrationException with an explanatory message
     * and causing exception.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     * @param cause the exception causing this exceptional condition.
     */

    public ConcurrentWorkRegistrationException(
            String message, 
            Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a ConcurrentWorkRegistrationException with a causing exception but no message.
     * 
     * @param cause the exception causing this exceptional condition.
     */

    public ConcurrentWorkRegistrationException(
            Throwable cause) {
        // Used when the redundant registration arises from another failure and has no text of its
        // own.
        super(cause);
    }
}
