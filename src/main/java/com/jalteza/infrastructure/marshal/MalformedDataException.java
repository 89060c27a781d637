package com.jalteza.infrastructure.marshal;

import java.io.IOException;

/**
 * Marshaled data does not have the expected form.
 */
public class MalformedDataException extends IOException {

    public MalformedDataException(String message) {
        super(message);
    }

    public MalformedDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
