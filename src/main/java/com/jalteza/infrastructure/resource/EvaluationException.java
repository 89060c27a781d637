/*
 * Checked ApplicationException subtype, unlike ParseException, which is a SAXException. Its
 * constructors forward a message, a cause or both.
 */
package com.jalteza.infrastructure.resource;

/**
 * A parsed resource string could not be evaluated.
 */
public class EvaluationException extends com.jalteza.exception.ApplicationException {

    public EvaluationException(String message) {
        super(message);
    }

    public EvaluationException(String message, Throwable cause) {
        super(message, cause);
    }

    public EvaluationException(Throwable cause) {
        super(cause);
    }
}
