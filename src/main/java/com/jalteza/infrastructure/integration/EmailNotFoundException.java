package com.jalteza.infrastructure.integration;

import com.jalteza.exception.ApplicationException;

/**
 * The email client no longer holds the email asked for.
 */
public class EmailNotFoundException extends ApplicationException {

    public EmailNotFoundException() {
        super("Email not found");
    }
}
