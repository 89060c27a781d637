/*
 * Drives document tracking through command objects from app.commands(), run by app.run, then
 * checks the result by looking documents up again by file. Several commands finish in the
 * background, so tests poll with waitFor before reading the new state. Edit-control changes need a
 * connection to the stub server, and their effect shows locally only after ratify brings the
 * server's state back. A class-level rule starts one stub server that every test in the class
 * shares.
 */
package com.jalteza.domain.document.service;

import static org.junit.Assert.*;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.DocumentManager;
import com.jalteza.domain.document.EditKeyChangeFailedException;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.documentfile.DocumentFileStore;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityFactory;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.IdentifierFactory;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Tracking, version history and edit control, through the commands the command library builds.
 */
public class DocumentManagerImplTest extends DomainTestSupport.IdentityCase {

    /**
     * One stub server for the whole class; the edit-control test talks to it once connected.
     */
    @ClassRule
    public static final DomainTestSupport.Server server = new DomainTestSupport.Server();

    @Test(timeout = 60000)
    public void trackedDocumentIsStampedAndFoundAgain() throws Exception {
        File file = app.newWordFile("report.doc");
        DocumentEntity document = app.track(file);
        DocumentFileStore store = (DocumentFileStore) app.service(DocumentFileStore.class);
        // The stamp written into the file is read back separately through the file store and must
        // carry the same document id as the entity.
        assertEquals(document.getId(), store.createDocumentFile(file).getVersionDescriptor().getDocumentId());
        assertEquals(1, document.getVersions().size());
        // A newly tracked document has exactly one version, authored by the local identity set up
        // by the base case.
        assertEquals(me.getId(), document.getLatestKnownVersion().getAuthorId());

        // Stopping the layer and building a new support object on the same application directory
        // checks that the document is found again after a restart from stored data.
        app.layer.stop();
        app = new DomainTestSupport(app.appDir);
        assertEquals(document.getId(), app.findDocument(file).getId());
    }

    @Test(timeout = 60000)
    public void newVersionExtendsTheHistory() throws Exception {
        final File file = app.newWordFile("plan.doc");
        VersionEntity first = app.track(file).getLatestKnownVersion();
        // The new-version command completes in the background, hence the poll on the version
        // count.
        app.run(app.commands().getMakeNewVersionCommand(first, file));
        DomainTestSupport.waitFor("second version", new DomainTestSupport.Condition() {
            public boolean holds() throws Exception {
                return app.findDocument(file).getVersions().size() == 2;
            }
        });
        VersionEntity second = app.findDocument(file).getLatestKnownVersion();
        assertEquals(2, second.getSequence());
        // The second version has sequence 2 and the first as its parent, so history is a chain
        // linked by parent id.
        assertEquals(first.getId(), second.getParentId());
    }

    @Test(timeout = 60000)
    public void copyMadeAnAlternateBecomesARelatedDocument() throws Exception {
        File file = app.newWordFile("offer.doc");
        DocumentEntity master = app.track(file);
        final File copy = new File(file.getParentFile(), "offer-copy.doc");
        // A byte-for-byte copy carries the master's stamp, so until the alternate command restamps
        // it, a lookup by the copy returns the master; the wait condition therefore requires a
        // different id.
        java.nio.file.Files.copy(file.toPath(), copy.toPath());
        app.run(app.commands().getMakeAlternateCommand(master.getLatestKnownVersion(), copy));
        DomainTestSupport.waitFor("alternate document", new DomainTestSupport.Condition() {
            public boolean holds() throws Exception {
                DocumentEntity d = app.findDocument(copy);
                return d != null && !d.getId().equals(app.findDocument(file).getId());
            }
        });
        DocumentEntity alternate = app.findDocument(copy);
        assertTrue(alternate.isAlternate());
        assertEquals(master.getId(), alternate.getMasterId());
        assertEquals(1, app.findDocument(file).getAlternates().size());
        // The alternate's latest version lists the master's latest version as its first
        // contributor.
        VersionEntity contributor = (VersionEntity) alternate.getLatestKnownVersion().getContributorVersions().get(0);
        assertEquals(master.getLatestKnownVersion().getId(), contributor.getId());
    }

    @Test(timeout = 60000)
    public void editControlChangesBetweenOnlyMeAndEveryone() throws Exception {
        File file = app.newWordFile("memo.doc");
        app.track(file);
        app.connect(); // each change goes to the server, and what it holds comes back with the next ratify
        app.ratify(file);
        // Each edit-control command is followed by ratify, because the local entity reflects the
        // server's answer only after that round trip.
        app.run(app.commands().getEveryoneCanEditCommand(app.findDocument(file)));
        app.ratify(file);
        assertTrue(app.findDocument(file).canEveryoneEdit());
        app.run(app.commands().getOnlyICanEditCommand(app.findDocument(file)));
        app.ratify(file);
        // Taking sole control sets the edit key to the local identity's id.
        assertEquals(me.getId(), app.findDocument(file).getEditKey());
        assertFalse(app.findDocument(file).canEveryoneEdit());
    }

    @Test(timeout = 60000)
    public void documentHeldByAnotherIdentityCannotBeTakenOrReleased() throws Exception {
        final File file = app.newWordFile("held.doc");
        app.track(file);
        app.inWork(new DomainTestSupport.Work() {
            public Object run() throws ApplicationException {
                // Creates a second identity with a fresh id and gives it the edit key as if the
                // server had assigned it, inside a unit of work so the change is stored.
                IdentityEntity other = ((IdentityEntityFactory) app.service(IdentityEntityFactory.class))
                    .createLocalRepresentation(((IdentifierFactory) app.service(IdentifierFactory.class)).create(),
                        "other@example.com");
                try {
                    app.findDocument(file).setEditKeyFromServer(other.getId());
                } catch (Exception e) {
                    // The checked exception from setEditKeyFromServer is wrapped because run may
                    // only throw ApplicationException.
                    throw new ApplicationException(e);
                }
                return null;
            }
        });
        // Both commands report they cannot run while another identity holds the edit key.
        assertFalse(app.commands().getOnlyICanEditCommand(app.findDocument(file)).canExecute());
        assertFalse(app.commands().getEveryoneCanEditCommand(app.findDocument(file)).canExecute());
        // Calling the manager directly bypasses canExecute, so the manager itself must refuse with
        // EditKeyChangeFailedException.
        final DocumentManager manager = (DocumentManager) app.service(DocumentManager.class);
        try {
            app.inWork(new DomainTestSupport.Work() {
                public Object run() throws ApplicationException {
                    manager.onlyLocalIdentityCanEdit(file);
                    return null;
                }
            });
            fail("took control of a document another identity holds");
        } catch (EditKeyChangeFailedException expected) {
        }
        try {
            app.inWork(new DomainTestSupport.Work() {
                public Object run() throws ApplicationException {
                    manager.everyoneCanEdit(file);
                    return null;
                }
            });
            fail("released a document another identity holds");
        } catch (EditKeyChangeFailedException expected) {
        }
    }
}
