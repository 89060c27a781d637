/*
 * Signals a parse failure caused by an undefined macro; the two-argument form also records the
 * underlying cause.
 */
package com.jalteza.infrastructure.resource;

/**
 * Indicates an undefined macro was encountered.
 */
public class UndefinedMacroException extends ParseException {
    
    public UndefinedMacroException(final String msg) {
        super(msg);
    }
    
    public UndefinedMacroException(final String msg, final Throwable cause) {
        super(msg);
        initCause(cause);
    }
}
