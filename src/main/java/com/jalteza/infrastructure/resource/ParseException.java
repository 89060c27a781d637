package com.jalteza.infrastructure.resource;

import org.xml.sax.SAXException;

/**
 * A resource string could not be parsed. Thrown from the SAX callbacks, hence a SAXException.
 */
public class ParseException extends SAXException {

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
