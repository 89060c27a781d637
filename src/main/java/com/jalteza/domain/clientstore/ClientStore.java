/*
 * Extends Store with taking a snapshot against the last saved store, registering plain or
 * file-backed stores, and two forms of ratification.
 */
package com.jalteza.domain.clientstore;

import com.jalteza.domain.document.documentfile.DocumentFile;
import com.jalteza.infrastructure.identifier.Identifier;

public interface ClientStore extends Store {

    public Store getStoreSnapshot(Store lastSavedStore);
    public void registerStore(Store store);
    public void registerStore(FileStore store, DocumentFile docFile);
    public void ratify(Identifier unratifiedVersionId);
    public void ratify();
}
