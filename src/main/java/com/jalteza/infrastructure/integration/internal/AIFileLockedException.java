/*
 * Signals that a file is locked by another process. It is built only from text or a cause, so it
 * carries no error reply and getErrorNumber returns 0.
 */
package com.jalteza.infrastructure.integration.internal;

/**
 * The requested file is locked by another process
 */
public class AIFileLockedException extends AIException {

    public AIFileLockedException() {
    }

    public AIFileLockedException(String message) {
        super(message);
    }

    public AIFileLockedException(Throwable cause) {
        super(cause);
    }

    public AIFileLockedException(String message, Throwable cause) {
        super(message, cause);
    }

}
