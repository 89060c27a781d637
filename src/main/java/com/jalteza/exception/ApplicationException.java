package com.jalteza.exception;

/**
 * A checked failure of the application's own logic, the base of the program's checked
 * exceptions.
 */
public class ApplicationException extends Exception {

    public ApplicationException() {
        super();
    }

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }

    /**
     * Rethrows a throwable: an ApplicationException, a RuntimeException or an Error as it is,
     * anything else wrapped in an ApplicationException.
     */
    public static void rethrow(Throwable t) throws ApplicationException {
        if (t instanceof ApplicationException) {
            throw (ApplicationException) t;
        } else if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else if (t instanceof Error) {
            throw (Error) t;
        }
        throw new ApplicationException(t);
    }
}
