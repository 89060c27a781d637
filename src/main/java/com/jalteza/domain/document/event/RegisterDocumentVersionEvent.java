package com.jalteza.domain.document.event;

import com.jalteza.infrastructure.context.Context;
import com.jalteza.infrastructure.event.DispatchableEvent;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.util.Verify;

import java.io.File;

/**
 * Event that is sent when a document with a master edit key and a remote id is received into a
 * repository that does not have an id for it. This event informs all interested parties that a new
 * version needs to be uploaded into the repository.
 */
public class RegisterDocumentVersionEvent extends DispatchableEvent {

    /**
     * Event that is sent when a document with a master edit key and a remote id (called the doc id)
     * is received into a repository that does not have an id for it. This event informs all
     * interested parties that a new doc version needs to be uploaded into the repository.
     *
     * @param context the context.
     * @param docId the id of the document being registered.
     * @param masterDocId the master id of the document being registered.
     * @param sequenceNumber the sequence number of the version being registered.
     * @param file the file that needs to be uploaded into the repository.
     * @param isAuthorLocalIdentity is this version we are registering from the local identity.
     */
    public RegisterDocumentVersionEvent(Context context, Identifier docId, Identifier masterDocId,
            int sequenceNumber, File file, boolean isAuthorLocalIdentity) {
        // The document id doubles as the event id passed to the superclass.
        super(context, docId);
        // Both ids are required. The sequence number and file are stored without checks, so the
        // file may be null and the sequence number any int value.
        Verify.argument( docId != null, "The docId to ratify cannot be null" );
        Verify.argument(masterDocId != null);
        this.docId = docId;
        this.masterDocId = masterDocId;
        this.sequenceNumber = sequenceNumber;
        this.file = file;
        this.isAuthorLocalIdentity = isAuthorLocalIdentity;
    }
    
    /**
     * Gets the doc id of the document for which we are registering a version.
     */
    public Identifier getDocumentId() {
        // Returns the same field as getDocId; the two getters are interchangeable.
        return docId;
    }
    
    /**
     * Gets the doc id of the document into which version is being registered.
     */
    public Identifier getDocId() {
        return docId;
    }

    /**
     * Gets the master id of the document into which version is being registered.
     */
    public Identifier getMasterDocId() {
        return masterDocId;
    }

    /**
     * Gets the sequence number of the version being registered.
     */
    public int getSequenceNumber() {
        return this.sequenceNumber;
    }

    /**
     * Gets the file to be pushed to the central repository.
     */
    public File getFile() {
        // Returns the same File instance given to the constructor. It may be null, since the
        // constructor does not check it.
        return this.file;
    }

    /**
     * Indicates that we were registering this version because the author of the version was our
     * local identity.
     */
    public boolean isAuthorLocalIdentity() {
        return this.isAuthorLocalIdentity;
    }
    
    /**
     * {@inheritDoc}
     */
    public String toString() {
        // The master id and the local-author flag are not part of this text. For example, sequence
        // 3 prints as "seq: 3".
        return getClass().getName() + " - " + "docId: " + this.docId + ", seq: " +
                this.sequenceNumber + ", file: " + this.file;
    }
    
    /**
     * The doc id of the doc that is being registered into the local repository.
     */
    private final Identifier docId;
    
    /**
     * The master id of the doc that is being registered into the local repository.
     */
    private final Identifier masterDocId;

    /**
     * The sequence number of the document that needs to be pushed to the central repository.
     */
    private final int sequenceNumber;

    /**
     * The file that will be pushed to the central repository.
     */
    private final File file;
    
    /**
     * Indicates that we were registering this version because the author of the version was our
     * local identity.
     */
    private final boolean isAuthorLocalIdentity;
}
