/*
 * Base exception for talking to the editor. When built from an error reply, the reply's ErrMsg
 * becomes the text and the reply is kept so that getErrorNumber can parse its ErrNum.
 */
package com.jalteza.infrastructure.integration.internal;

import com.jalteza.exception.ApplicationException;

/**
 * An exception produced by the Editor.
 */
public class AIException extends ApplicationException {

    public static final int ERRNUM_NOT_OPEN = 501;
    public static final int ERRNUM_BUSY = 502;

    // error reply received from the editor
    private Message error;

    public AIException() {
        super("Unspecified editor exception");
    }

    public AIException(String message) {
        super(message);
    }

    public AIException(Message error) {
        this((String) error.elements().get("ErrMsg"));
        this.error = error;
    }
    
    public AIException(Throwable cause) {
        super(cause);
    }

    public AIException(String message, Throwable cause) {
        super(message, cause);
    }

    public Message getErrorMessage() {
        return error;
    }
    
    /**
     * Returns 0 when the exception was built without an error reply. When there is a reply, ErrNum
     * must be numeric: a missing or non-numeric value makes parseInt throw NumberFormatException.
     */
    public int getErrorNumber () {
        if (error != null) {
            String errNum =  (String) error.elements().get("ErrNum");
            return Integer.parseInt(errNum);
        }
        else {
            return 0;
        }
    }
    
}
