/*
 * Signals that the editor sent an error reply whose ErrNum equals AIException.ERRNUM_BUSY.
 * AIClient.sendRequest throws it, built from that reply.
 */
package com.jalteza.infrastructure.integration.internal;

public class AIBusyException extends AIException {

    public AIBusyException() {
    }

    public AIBusyException(String message) {
        super(message);
    }

    public AIBusyException(Message error) {
        super(error);
    }

    public AIBusyException(Throwable cause) {
        super(cause);
    }

    public AIBusyException(String message, Throwable cause) {
        super(message, cause);
    }

}
