package com.jalteza.domain.clientstore;

import com.jalteza.infrastructure.identifier.Identifier;

import java.util.Set;

/**
 * Lookup shared by ClientStore and FileStore; both extend it.
 */
public interface Store {

    public Set getKnownVersions(); // set of VersionIds that the Store knows about
    public Set getDocuments(); // set of DocumentSnapshots in this Store
    public DocumentSnapshot getDocumentSnapshot(Identifier documentId);
    public VersionSnapshot getVersionSnapshot(Identifier versionId);
    public void addDocument(DocumentSnapshot document);
}
