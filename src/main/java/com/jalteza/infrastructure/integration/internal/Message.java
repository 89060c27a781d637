/*
 * Holds one protocol message: a type (request, reply or error), an exchange ID that pairs a
 * request with its reply, and a mutable map of named elements. The constructor rejects invalid
 * types and IDs, and equality compares all three parts.
 */
package com.jalteza.infrastructure.integration.internal;

import com.jalteza.util.Verify;

import java.util.HashMap;
import java.util.Map;

public class Message {

    private static final int INITIAL_MAP_SIZE = 8;

    private int messageType; // request, reply or error
    private String exchangeID;
    /**
     * elements() returns this map itself, not a copy, so callers fill and read a message's
     * contents in place.
     */
    private Map elements = new HashMap(INITIAL_MAP_SIZE);

    public static final int REQUEST_TYPE = 1;
    public static final int REPLY_TYPE = 2;
    public static final int ERROR_TYPE = 3;


    /**
     * Joins the current thread name, with square brackets turned into underscores, to the current
     * time in milliseconds. For example, thread "pool[1]" at 1000 ms gives "pool_1_1000". Removing
     * ']' keeps the result valid for isValidExchangeID.
     */
    public static String createNewExchangeId() {
        String threadName = Thread.currentThread().getName().replaceAll("\\[|\\]", "_");
        return threadName + System.currentTimeMillis();
    }

    public Message(int messageType, String exchangeID) {
        Verify.argument(isValidMessageType(messageType), "Invalid message type: " + messageType);
        Verify.argument(isValidExchangeID(exchangeID), "Invalid exchange ID: " + exchangeID);

        this.messageType = messageType;
        this.exchangeID = exchangeID;
    }


    public int getType() {
        assert isValidMessageType(messageType);
        return messageType;
    }


    private boolean isValidMessageType(int messageType) {
        return messageType == REQUEST_TYPE || messageType == REPLY_TYPE || messageType == ERROR_TYPE;
    }


    public String getExchangeID() {
        assert isValidExchangeID(exchangeID);
        return exchangeID;
    }


    /**
     * Rejects null, empty and any ID containing ']', which toString uses to close the bracketed
     * ID; '[' alone is accepted.
     */
    private boolean isValidExchangeID(String exchangeID) {
        if (exchangeID == null) {
            return false;
        }
        if (exchangeID.length() == 0) {
            return false;
        }
        if (exchangeID.indexOf(']') != -1) {
            return false;
        }
        return true;
    }


    public Map elements() {
        assert elements != null;
        return elements;
    }


    /**
     * Equal only when the other object is a Message with the same type, the same exchange ID and
     * an equal elements map, where map equality compares entries.
     */
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj instanceof Message == false) {
            return false;
        }

        Message msg = (Message)obj;
        if (getType() != msg.getType()) {
            return false;
        }
        if (!getExchangeID().equals(msg.getExchangeID())) {
            return false;
        }
        if (!elements().equals(msg.elements())) {
            return false;
        }
        return true;
    }


    public String toString() {
        StringBuffer str = new StringBuffer();
        str.append("Message: ");

        // The constructor lets only the three known types through, so the default branch, which
        // prints ERR, applies only to ERROR_TYPE in practice.
        switch (messageType) {
        case Message.REQUEST_TYPE:
            str.append("REQ");
            break;
        case Message.REPLY_TYPE:
            str.append("RPY");
            break;
        case Message.ERROR_TYPE:
        default:
            str.append("ERR");
        }
        
        str.append(" [");
        str.append(exchangeID);
        str.append("] ");
        str.append(elements.toString());
        return str.toString();
    }
}
