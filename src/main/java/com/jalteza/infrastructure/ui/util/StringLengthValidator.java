/*
 * Accepts strings whose length is at least the minimum given at construction.
 */
package com.jalteza.infrastructure.ui.util;

public class StringLengthValidator implements Validator {

    private int minimumLength;

    public StringLengthValidator(int minimumStringLength) {
        minimumLength = minimumStringLength;
    }

    /**
     * Ensures the string meets the minimum length.
     */
    public boolean isValid(String stringToValidate) {
        // With a minimum of 3, "abc" passes and "ab" fails.
        return (stringToValidate.length() >= minimumLength);
    }

}
