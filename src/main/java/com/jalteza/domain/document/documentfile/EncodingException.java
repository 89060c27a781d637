/*
 * Checked ApplicationException subtype whose constructors hand a message, a cause or both straight
 * to the superclass, so it can wrap the underlying error.
 */
package com.jalteza.domain.document.documentfile;

import com.jalteza.exception.ApplicationException;

/**
 * A stamp value that is not correctly encoded.
 */
public class EncodingException extends ApplicationException {

    public EncodingException(String message) {
        super(message);
    }

    public EncodingException(String message, Throwable cause) {
        super(message, cause);
    }

    public EncodingException(Throwable cause) {
        super(cause);
    }
}
