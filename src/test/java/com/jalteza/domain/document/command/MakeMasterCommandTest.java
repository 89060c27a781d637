package com.jalteza.domain.document.command;

import static org.junit.Assert.*;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.VersionEntity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Saving a copy as the master's next version, and incorporating an alternate into its master,
 * once the master's latest version is ratified by the server (the stand-in).
 */
public class MakeMasterCommandTest extends DomainTestSupport.IdentityCase {

    /**
     * Started once per class; if the port is already taken, the server already there is used and
     * left running.
     */
    @ClassRule
    public static final DomainTestSupport.Server server = new DomainTestSupport.Server();

    @Before
    public void connect() throws Exception {
        app.connect();
    }

    private File copy(File file, String name) throws Exception {
        File copy = new File(file.getParentFile(), name);
        Files.copy(file.toPath(), copy.toPath());
        return copy;
    }

    /**
     * Requires exactly count versions; waitFor gives up after ten seconds.
     */
    private void waitForVersions(final File file, final int count) throws Exception {
        DomainTestSupport.waitFor(count + " versions of " + file, new DomainTestSupport.Condition() {
            public boolean holds() throws Exception {
                DocumentEntity d = app.findDocument(file);
                return d != null && d.getVersions().size() == count;
            }
        });
    }

    @Test(timeout = 60000)
    public void copySavedAsMasterIsTheMastersNextVersion() throws Exception {
        File file = app.newWordFile("design.doc");
        app.track(file);
        DocumentEntity master = app.ratify(file);
        File copy = copy(file, "design-final.doc");
        // The copy is registered first, so that it can be named as the file for the master's next
        // version.
        app.run(app.commands().getImmediateRegisterCommand(copy));
        app.run(app.commands().getMakeMasterCommand(master.getId(), copy));
        waitForVersions(copy, 2);
        VersionEntity latest = app.findDocument(copy).getLatestKnownVersion();
        // The copy's latest version belongs to the master document and is its second, with
        // sequence 2.
        assertEquals(master.getId(), latest.getDocumentId());
        assertEquals(2, latest.getSequence());
    }

    @Test(timeout = 60000)
    public void unratifiedMasterCannotTakeASavedVersion() throws Exception {
        File file = app.newWordFile("draft.doc");
        DocumentEntity master = app.track(file);
        // Without ratification the command reports it cannot execute, so it is only checked, never
        // run.
        assertFalse(app.commands().getMakeMasterCommand(master.getId(), copy(file, "draft2.doc")).canExecute());
    }

    @Test(timeout = 60000)
    public void alternateIsIncorporatedIntoTheMaster() throws Exception {
        final File file = app.newWordFile("budget.doc");
        app.track(file);
        DocumentEntity master = app.ratify(file);
        final File alternateFile = copy(file, "budget-alt.doc");
        app.run(app.commands().getMakeAlternateCommand(master.getLatestKnownVersion(), alternateFile));
        DomainTestSupport.waitFor("alternate", new DomainTestSupport.Condition() {
            public boolean holds() throws Exception {
                DocumentEntity d = app.findDocument(alternateFile);
                return d != null && d.isAlternate();
            }
        });
        // The alternate is ratified in turn before incorporation is checked.
        DocumentEntity alternate = app.ratify(alternateFile);
        assertTrue(app.commands().getIncorporateAlterateIntoMasterCommand(alternate).canExecute());
        app.run(app.commands().getIncorporateAlterateIntoMasterCommand(alternate));
        waitForVersions(file, 2);
        // The master gains a second version whose first contributor is the alternate's latest
        // version.
        VersionEntity merged = app.findDocument(file).getLatestKnownVersion();
        assertEquals(alternate.getLatestKnownVersion().getId(),
            ((VersionEntity) merged.getContributorVersions().get(0)).getId());
    }
}
