/*
 * Read-only view of an identity and its server's identifier.
 */
package com.jalteza.domain.clientstore;

import com.jalteza.infrastructure.identifier.Identifier;

public interface IdentitySnapshot {

    public Identifier getIdentifier();
    public Identifier getServerIdentifier();
}
