package com.jalteza.domain.group;

import com.jalteza.exception.ApplicationException;

/**
 * Thrown when a project title is already taken; the key names a message, not display text.
 */
public class DuplicateProjectException extends ApplicationException {

    /**
     * initialization constructor
     * @param key message key
     */
    public DuplicateProjectException(String key) {
        super(key);
    }

}
