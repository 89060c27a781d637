package com.jalteza.infrastructure.ui.util;

/**
 * Checks a single string against one rule, as StringLengthValidator does for length.
 */
public interface Validator {

    /**
     * Verifies a string meets the validators paremeters.
     * @return true if the string matches the validation rules.
     * Otherwise returns false.
     */
    public boolean isValid(String textToValidate);

}
