/*
 * Holds an identity's identifier and server identifier, fixed at construction since there are no
 * setters; the copy constructor reads both from any IdentitySnapshot, which gives a copied version
 * its own author object.
 */
package com.jalteza.domain.clientstore;

import com.jalteza.infrastructure.identifier.Identifier;

public class IdentitySnapshotImpl implements IdentitySnapshot{
    
    private Identifier identifier = null;
    private Identifier serverIdentifier = null;
    
    public IdentitySnapshotImpl(Identifier identifier, 
                                Identifier serverIdentifier) {
        this.identifier = identifier;
        this.serverIdentifier = serverIdentifier;
    }
    
    public IdentitySnapshotImpl(IdentitySnapshot src) {
        this(src.getIdentifier(),src.getServerIdentifier());
    }
    
    public Identifier getIdentifier() {
        return this.identifier;
    }

    public Identifier getServerIdentifier() {
        return this.serverIdentifier;
    }
}
