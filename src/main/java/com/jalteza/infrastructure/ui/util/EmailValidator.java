package com.jalteza.infrastructure.ui.util;

import java.util.regex.Pattern;

/**
 * Checks that a string has the form of an email address: a local part, one "@", and a domain of
 * dot-separated labels ending in a label of two or more letters.
 */
public class EmailValidator implements Validator {

    private static final Pattern ADDRESS = Pattern.compile(
        "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
        + "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

    public boolean isValid(String textToValidate) {
        return ADDRESS.matcher(textToValidate).matches();
    }
}
