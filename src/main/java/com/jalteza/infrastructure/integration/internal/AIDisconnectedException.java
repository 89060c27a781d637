/*
 * Signals that the channel to the editor failed; AIClient wraps an IOException in it. The Message
 * constructor uses ErrMsg as its text and keeps the reply for getErrorMessage.
 */
package com.jalteza.infrastructure.integration.internal;

public class AIDisconnectedException extends AIException {

    private Message error;
    
    public AIDisconnectedException() {
    }

    public AIDisconnectedException(String message) {
        super(message);
    }

    public AIDisconnectedException(Message error) {
        this((String) error.elements().get("ErrMsg"));
        this.error = error;
    }
    public AIDisconnectedException(Throwable cause) {
        super(cause);
    }

    public AIDisconnectedException(String message, Throwable cause) {
        super(message, cause);
    }

    public Message getErrorMessage() {
        return error;
    }

}
