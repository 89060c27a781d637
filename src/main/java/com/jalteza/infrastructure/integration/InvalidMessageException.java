package com.jalteza.infrastructure.integration;

import com.jalteza.exception.ApplicationException;

/**
 * An integration message that lacks a required element.
 */
public class InvalidMessageException extends ApplicationException {

    public InvalidMessageException(String message) {
        super(message);
    }
}
