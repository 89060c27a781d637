/*
 * A SystemFailureException subtype whose constructors pass message and cause straight to the
 * parent, adding no fields or behavior.
 */
package com.jalteza.util;

import com.jalteza.exception.SystemFailureException;

public class LingeringTimerException extends SystemFailureException {

    public LingeringTimerException(String message) {
        super(message);
    }

    public LingeringTimerException(String message, Throwable cause) {
        super(message, cause);
    }

    public LingeringTimerException(Throwable cause) {
        super(cause);
    }

}
