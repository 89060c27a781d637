/*
 * Checks EmailValidator.isValid on one address with a dotted local part and a multi-part domain,
 * then on empty text, text with no @, text with two @ signs, and a domain with no dot.
 */
package com.jalteza.infrastructure.ui.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class EmailValidatorTest {

    @Test
    public void acceptsAddressesAndRefusesOtherText() {
        EmailValidator validator = new EmailValidator();
        assertTrue(validator.isValid("sample.user@example.co.uk"));
        assertFalse(validator.isValid(""));
        assertFalse(validator.isValid("sample.user"));
        assertFalse(validator.isValid("sample@user@example.com"));
        assertFalse(validator.isValid("sample@example"));
    }
}
