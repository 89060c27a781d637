/*
 * Adds the mutators for a document snapshot: adding versions, setting the master, registering
 * alternates, and writable getters for linked objects.
 */
package com.jalteza.domain.clientstore;

public interface WritableDocumentSnapshot extends DocumentSnapshot {

    public void addVersion(VersionSnapshot version);

    public void setMasterDocument(WritableDocumentSnapshot masterDocument);
    public void addAlternateDocument(DocumentSnapshot document);

    public WritableDocumentSnapshot getWritableMasterDocument();


    public WritableVersionSnapshot getWritableLatestVersion();
}
