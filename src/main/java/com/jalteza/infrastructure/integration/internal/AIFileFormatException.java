package com.jalteza.infrastructure.integration.internal;

/**
 * Exception indicating that a file is not in the correct format.
 */
public class AIFileFormatException extends AIException {

    public AIFileFormatException() {
        // Replaces the generic "Unspecified editor exception" text that the no-argument
        // AIException constructor would give.
        super("The file is not of the correct format.");
    }

    public AIFileFormatException(String message) {
        super(message);
    }

    public AIFileFormatException(Throwable cause) {
        super(cause);
    }

    public AIFileFormatException(String message, Throwable cause) {
        super(message, cause);
    }

}
