package com.jalteza.infrastructure.work;

/**
 * Indicates that an integrity constraint violation occurs. 
 * Can occur in almost any concurrency model.  
 *
 * It is NOT recommended to blindly retry upon receipt of this exception.  Instead,
 * depending on need, form proper mechanisms to deal with the exception.
 */
public class IntegrityConstraintWorkException
    extends PersistenceWorkException {

    /**
     * Constructs an IntegrityConstraintWorkException with an explanatory message.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     */

    public IntegrityConstraintWorkException(
            String message) {
        // There is no isOkToRetry override. During commit this is rethrown without retry and the
        // whole unit of work is aborted.
        super(message);
    }

    /**
     * Constructs an IntegrityConstraintWorkException with an explanatory message
     * and causing exception.
     * 
     * @param message a descriptive explanation of the exceptional condition.
     * @param cause the exception causing this exceptional condition.
     */

    public IntegrityConstraintWorkException(
            String message, 
            Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs an IntegrityConstraintWorkException with a cause exception but no message.
     * 
     * @param cause the exception causing this exceptional condition.
     */

    public IntegrityConstraintWorkException(
            Throwable cause) {
        // Use this when the cause's own message already describes the violated constraint.
        super(cause);
    }
}
