/*
 * Thrown by AIClient.sendRequest when the connection returns a null reply. The no-argument
 * constructor supplies a default message, and no error reply is kept.
 */
package com.jalteza.infrastructure.integration.internal;

/**
 * Timed out waiting for a reply from the editor.
 */
public class AITimeoutException extends AIException {

    public AITimeoutException() {
        super("Timed out waiting for reply from editor");
    }

    public AITimeoutException(String message) {
        super(message);
    }

    public AITimeoutException(Throwable cause) {
        super(cause);
    }

    public AITimeoutException(String message, Throwable cause) {
        super(message, cause);
    }

}
