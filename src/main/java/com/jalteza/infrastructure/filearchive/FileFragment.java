package com.jalteza.infrastructure.filearchive;

import com.jalteza.infrastructure.identifier.Identifier;

/**
 * A part of a file handed to the master archive, identified by the id of the
 * archived file it belongs to.
 */
public interface FileFragment
{
    /**
     * Returns the identifier of the archived file this fragment belongs to.
     */
    Identifier getId();
}
