package com.jalteza.infrastructure.integration.internal;

import java.io.IOException;
import java.io.PrintStream;

/**
 * An abstraction of a communication channel between the AddIn and the Editor.
 */
public interface Connection {

    /** Synchronized send request to server and returns reply */
    public Message sendRequest(Message request, long timeout)
        throws IOException;
    
    /**
     * AIClient treats a null reply from sendRequest as a timeout, and an IOException from either
     * send becomes AIDisconnectedException.
     */
    public void sendReply(Message reply) throws IOException;

    public void close() throws IOException;

    public boolean isAlive();

    public void printDiagnostics(PrintStream out);
    
    public void setRegsitration(String registration);
    
    /**
     * AIClient includes this value in its timeout message.
     */
    public String getRegistration();

}
