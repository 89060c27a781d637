package com.jalteza.domain.clientstore;

import com.jalteza.infrastructure.identifier.Identifier;

import java.util.Collection;
import java.util.Map;

/**
 * Store built around one current version. New versions and documents are created off that version.
 */
public interface FileStore extends Store {

    public VersionSnapshot getCurrentVersion();
    /**
     * The returned version is writable so that its links and document can still be set.
     */
    public WritableVersionSnapshot addVersion(Identifier versionId,
                                              boolean isRatified,
                                              WritableDocumentSnapshot assignedDocument,
                                              int sequenceNumber,
                                              IdentitySnapshot authorIdentity,
                                              long creationTime,
                                              WritableVersionSnapshot predecessorVersion,
                                              Collection contributeeVersions);
    /**
     * Returns the new document as writable so that versions can be assigned to it.
     */
    public WritableDocumentSnapshot addDocument(Identifier docIdentifier,
                                                Identifier masterDocId,
                                                WritableDocumentSnapshot masterDoc);
    /**
     * Each create method takes the author to record on what it creates.
     */
    public void createNewVersion(IdentitySnapshot author);
    public void createNewMasterVersion(IdentitySnapshot author);
    public void createRelatedDocument(IdentitySnapshot author);
    public void createUnrelatedDocument(IdentitySnapshot author);
    
    /**
     * Returns the current version of this FileStore, i.e. the version a
     * newly created version would branch off from.
     * 
     * @return the Version off of which the next "Version Action" will be
     *         performed.
     */
    public WritableVersionSnapshot getWritableCurrentVersion();
    
    /**
     * @return true iff this FileStore is currently tracked.
     */
    public boolean isTracked();
    /**
     * Failures are reported as FileStoreException.
     */
    public Map serialize() throws FileStoreException;
}
