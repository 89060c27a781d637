package com.jalteza.infrastructure.integration.internal;

public interface MessageDispatcher {

    /**
     * Processes a message received on a connection and returns the reply.
     * 
     * @param msg
     * @param source
     *            the Connection the message came in on
     */
    Message dispatch(Message msg, Connection source);
}
