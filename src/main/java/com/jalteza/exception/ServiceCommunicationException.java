/*
 * Checked ApplicationException subtype whose constructors pass a message, the underlying cause or
 * both unchanged to the superclass, keeping the original failure in the chain.
 */
package com.jalteza.exception;

/**
 * Communication with a remote service failed.
 */
public class ServiceCommunicationException extends ApplicationException {

    public ServiceCommunicationException(String message) {
        super(message);
    }

    public ServiceCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceCommunicationException(Throwable cause) {
        super(cause);
    }
}
