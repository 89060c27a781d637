/*
 * Makes two new versions of a tracked file before connecting, so both saves are pending when
 * ratify runs, then checks that the server's reply leaves one activity for this document and
 * machine, on the newest version. save runs the new-version command, waits until the version count
 * reaches the expected total, and only then raises the file-versioned event with the current time.
 */
package com.jalteza.domain.document.service;

import static org.junit.Assert.*;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.FileActivityEntity;
import com.jalteza.domain.document.FileActivityEntityRepository;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.identity.IdentityManager;

import java.io.File;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Saves in quick succession are ratified in one request; the reply leaves this machine one
 * activity on the document, on its latest version.
 */
public class RatifyRapidSavesTest extends DomainTestSupport.IdentityCase {

    @ClassRule
    public static final DomainTestSupport.Server server = new DomainTestSupport.Server();

    /**
     * versions is the total count expected after this save, so the first call after tracking
     * passes 2 and the next passes 3.
     */
    private void save(final File file, final int versions) throws Exception {
        app.run(app.commands().getMakeNewVersionCommand(app.findDocument(file).getLatestKnownVersion(), file));
        DomainTestSupport.waitFor(versions + " versions", new DomainTestSupport.Condition() {
            public boolean holds() throws Exception {
                return app.findDocument(file).getVersions().size() == versions;
            }
        });
        DocumentFileStore store = (DocumentFileStore) app.service(DocumentFileStore.class);
        // Runs after the wait, so the versioned event is raised only once the new version is
        // stored.
        app.run(app.commands().getFileVersionedCommand(store.createDocumentFile(file), System.currentTimeMillis(), false));
    }

    @Test(timeout = 60000)
    public void rapidSavesAreRatifiedIntoOneActivity() throws Exception {
        File file = app.newWordFile("notes.doc");
        app.track(file);
        save(file, 2);
        save(file, 3);
        app.connect(); // both saves go in one request
        DocumentEntity document = app.ratify(file);
        // Activities are looked up by document id and the local machine's id, so the count covers
        // this machine only.
        List activities = ((FileActivityEntityRepository) app.service(FileActivityEntityRepository.class))
            .find(document.getId(), ((IdentityManager) app.service(IdentityManager.class)).getLocalMachine().getId());
        assertEquals(1, activities.size());
        // The one activity left is on the latest version, the third, not on either earlier save.
        assertEquals(document.getLatestKnownVersion().getId(), ((FileActivityEntity) activities.get(0)).getVersionId());
    }
}
