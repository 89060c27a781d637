/*
 * Base for clients that exchange Message objects with an editor over a Connection. Subclasses get
 * a numbered request from getNewRequest, fill in its elements, and pass it to sendRequest or
 * sendBooleanRequest. Those methods turn null replies, error replies and I/O failures into
 * AIException subtypes. The connection and timeout must be set before any send, either through the
 * two-argument constructor or through setConnection. A static counter, shared by all instances and
 * guarded by countLock, numbers the requests.
 */
package com.jalteza.infrastructure.integration.internal;

import com.jalteza.util.Verify;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Common superclass for all AddIn clients.  Provides methods for transmitting
 * requests and replies.  To use this class you must supply a Connection
 * object that implements the point-to-point communication.
 */
public abstract class AIClient {
    
    private static final Logger logger = Logger.getLogger(AIClient.class);
    
    /**
     * Sends that take longer than this many milliseconds, measured around connection.sendRequest,
     * are logged at info level.
     */
    private static final long SEND_MESSAGE_TOLERANCE = 500;
    
    public final static String COMMAND = "Command";

    public static final String TRUE = "True";
    public static final String FALSE = "False";
    public static final String UNKNOWN = "Unknown";

    /**
     * Shared by every client in the JVM. Because it is an int, it wraps to a negative number after
     * Integer.MAX_VALUE requests.
     */
    private static int count = 0;
    private final static Object countLock = new Object();

    private Connection connection;
    private long timeout;
   
    
    /**
     * Leaves connection null, so isConnected returns false and sends cannot work until
     * setConnection supplies a connection.
     */
    protected AIClient() {
        connection = null;
    }

    protected AIClient(Connection connection, long timeout) {
        Verify.argument(connection != null, "connection can't be null");
        this.connection = connection;
        this.timeout = timeout;
    }

    public void setConnection(Connection connection, long timeout) {
        this.connection = connection;
        this.timeout = timeout;
    }

    /** Builds an ID from the current thread name and the current count */
    static String getNextExchangeID() {
        // Reads count without advancing it. The result is the ID the next getNewRequest on this
        // thread will use, unless another request is made in between. For example, thread "main"
        // with count 3 gives "main3".
        int newCount;
        synchronized(countLock) {
            newCount = count;
        }
        return new StringBuffer().append(Thread.currentThread().getName()).append(newCount).toString();
    }
    
    protected Message getNewRequest() {
        int newCount;
        synchronized(countLock) {
            // Post-increment: the request gets the current value and count moves on. For example,
            // count 3 on thread "main" gives ID "main3" and leaves count at 4.
            newCount = count++;
        }
        // Message.REQUEST_TYPE marks a request
        return new Message(Message.REQUEST_TYPE, new StringBuffer().append(Thread.currentThread().getName()).append(newCount).toString());
    }

    protected Message sendRequest(Message request) throws AIException {
        assert connection != null;

        Message reply = null;
        // Start time for the slow-send log in the finally block, which runs both on success and on
        // every exception.
        long startTime = System.currentTimeMillis();
        try {
            reply = connection.sendRequest(request, timeout);
            // A null reply from the connection is reported as a timeout.
            if (reply == null)
                throw new AITimeoutException("Timed out waiting for reply from: " + connection.getRegistration() + ' ' + request);
            // Message.ERROR_TYPE marks an error reply
            if (reply.getType() == Message.ERROR_TYPE) {
                String errNum =  (String) reply.elements().get("ErrNum");
                // Only ErrNum 502 maps to AIBusyException. A missing ErrNum falls through to a
                // plain AIException, and a non-numeric one makes parseInt throw
                // NumberFormatException.
                if (errNum != null && Integer.parseInt(errNum) == AIException.ERRNUM_BUSY) {
                    throw new AIBusyException(reply);
                }                
                else {
                    throw new AIException(reply);
                }
            }
        } catch (IOException e) {
            // An I/O failure on the channel is reported as a lost connection, and the original
            // exception is kept as the cause.
            throw new AIDisconnectedException(e);
        } finally {
            long sendRequestTime = System.currentTimeMillis() - startTime;
            if (sendRequestTime > SEND_MESSAGE_TOLERANCE) {
                logger.info(new StringBuffer().append("It took ").append(sendRequestTime).append(" millis to send ").append(request.elements().get(AIClient.COMMAND)).toString());
            }
        }
        return reply;
    }

    
    protected void sendReply(Message reply) throws AIDisconnectedException {
        assert connection != null;
        try {
            connection.sendReply(reply);
        } catch (IOException e) {
            throw new AIDisconnectedException(e);
        }
    }
    
    /**
     * Reads the named reply element and returns true only for an exact, case-sensitive "True".
     * "False", "Unknown" or any other text gives false, and a missing element raises AIException.
     */
    protected boolean sendBooleanRequest(Message request, String elementName) throws AIException {
        Message reply = sendRequest(request);
        String returnValue = (String) reply.elements().get(elementName);
        if (returnValue != null) {
            return returnValue.equals(AIClient.TRUE);
        }
        else {
            throw new AIException("Unexpected reply from editor: " + reply + "; request was: " + request);
        }
    }

    public boolean isConnected() {
        return connection != null && connection.isAlive();
    }

}
