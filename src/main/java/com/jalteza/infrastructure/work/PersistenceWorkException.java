/*
 * Base type for the unit of work's persistence failures; each constructor hands its message, cause
 * or both straight to UnitOfWorkException, adding no state.
 */
package com.jalteza.infrastructure.work;

/**
* Superclass for exceptions that relate directly to data persistence.
*/

public class PersistenceWorkException
    extends UnitOfWorkException {

    public PersistenceWorkException(
            String message) {
        super(message);
    }

    public PersistenceWorkException(
            String message, 
            Throwable cause) {
        super(message, cause);
    }

    public PersistenceWorkException(
            Throwable cause) {
        super(cause);
    }

}
