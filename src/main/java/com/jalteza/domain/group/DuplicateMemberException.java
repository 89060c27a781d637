package com.jalteza.domain.group;

import com.jalteza.exception.ApplicationException;

/**
 * Thrown when an item is added to a group that already holds it; the key names a message, not
 * display text.
 */
public class DuplicateMemberException extends ApplicationException {

    /**
     * initialization constructor
     * @param key message key
     */
    public DuplicateMemberException(String key) {
        super(key);
    }

}
