package com.jalteza.domain.status;

import com.jalteza.infrastructure.identifier.Identifier;

/**
 * Extends StatusManager with the local peer identity and the proactive-text flag.
 */
public interface StatusManagerInternal extends StatusManager {
    /** Get the local peer identity
     * 
     * @return identity of the local peer
     */
    public Identifier getLocalIdentity();

    /** True if we are currently to display proactive text in the status bar */
    public boolean showProactive();
}
