/*
 * Checks that a file-opened command on a tracked file queues one activity for the server. The
 * document's queue starts empty; the command is run with a document file built from the file on
 * disk; afterwards the queue holds exactly one activity bound to the document's latest version,
 * and the document appears among those with activity waiting to be sent.
 */
package com.jalteza.domain.document.service;

import static org.junit.Assert.*;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileActivityEntity;
import com.jalteza.domain.document.FileActivityManager;
import com.jalteza.domain.document.documentfile.DocumentFileStore;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * Opening a tracked file records an open activity, queued for the server.
 */
public class FileActivityManagerImplTest extends DomainTestSupport.IdentityCase {

    @Test(timeout = 60000)
    public void openingATrackedFileQueuesAnOpenActivity() throws Exception {
        File file = app.newWordFile("minutes.doc");
        DocumentEntity document = app.track(file);
        FileActivityManager activities = (FileActivityManager) app.service(FileActivityManager.class);
        // The queue must start empty, so the single entry later can only come from the open
        // command.
        assertTrue(activities.getActivityToSendToServer(document).isEmpty());

        DocumentFileStore store = (DocumentFileStore) app.service(DocumentFileStore.class);
        app.run(app.commands().getFileOpenedCommand(store.createDocumentFile(file), 1234567L));

        List queued = activities.getActivityToSendToServer(app.findDocument(file));
        assertEquals(1, queued.size());
        FileActivityEntity open = (FileActivityEntity) queued.get(0);
        // The open activity is attached to the version current at the time of opening.
        assertEquals(document.getLatestKnownVersion().getId(), open.getVersionId());
        // The no-argument form returns the documents that have queued activity, not the activities
        // themselves.
        assertTrue(activities.getActivityToSendToServer().contains(app.findDocument(file)));
    }
}
