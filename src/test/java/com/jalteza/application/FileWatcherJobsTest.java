/*
 * Checks that a running Main follows changes made on disk to tracked documents. setUp tracks
 * minutes.doc, polls until the find command returns its document and settles it. Each test then
 * renames a file, renames a folder or overwrites a file, and polls with RunningMain.waitFor until
 * the document entities show the change. The helpers decide whether a document holds the file at a
 * path as a live OsFileEntity, one whose status is not deleted.
 */
package com.jalteza.application;

import static org.junit.Assert.*;

import com.jalteza.application.command.CommandLibrary;
import com.jalteza.domain.document.DocumentEntity;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.ui.integration.RunningMain;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Main watching its drive (the stand-in's drive folder) while a tracked document changes on disk. */
public class FileWatcherJobsTest
{
    private RunningMain main;
    private CommandLibrary library;
    private File doc;

    @Before
    public void setUp() throws Exception
    {
        main = new RunningMain();
        library = main.appContext.getCommandLibrary();
        doc = main.newWordFile("minutes.doc");
        library.getTrackCommand(doc).execute();
        // Tracking finishes later rather than inside execute, so the test polls for up to 20
        // seconds until the find command returns a document.
        assertTrue("tracked", RunningMain.waitFor(() -> library.getFindDocumentCommand(doc).execute() != null, 20000));
        RunningMain.settle(doc);
    }

    @After
    public void tearDown() throws Exception
    {
        // main stays null when the RunningMain constructor threw, so only a started instance is
        // closed.
        if (main != null)
            main.close();
    }

    private boolean documentHasFile(File file) throws Exception
    {
        // Once doc has been moved away it no longer exists, so the lookup goes through the given
        // file; for example, after the rename to moved/minutes.doc, doc.exists() is false and
        // moved is looked up.
        return hasLiveFile((DocumentEntity) library.getFindDocumentCommand(doc.exists() ? doc : file).execute(), file);
    }

    private static boolean hasLiveFile(DocumentEntity document, File file)
    {
        if (document == null)
            return false;
        // A document can hold several files; only an OsFileEntity at exactly this path that is not
        // marked deleted counts, so an old path that was kept but marked deleted returns false.
        for (Iterator i = document.getFiles().iterator(); i.hasNext();)
        {
            Object entity = i.next();
            if (entity instanceof OsFileEntity && file.equals(((OsFileEntity) entity).getFile())
                && !((OsFileEntity) entity).isStatusDeleted())
                return true;
        }
        return false;
    }

    @Test(timeout = 120000)
    public void aTrackedDocumentMovedOnDiskIsFoundAtItsNewPlace() throws Exception
    {
        File moved = new File(doc.getParentFile(), "moved/minutes.doc");
        // renameTo does not create parent folders, so the moved folder must exist before the
        // rename.
        moved.getParentFile().mkdirs();
        assertTrue(doc.renameTo(moved));
        assertTrue("moved", RunningMain.waitFor(() -> documentHasFile(moved), 30000));
        // The old path must no longer be a live file of the document.
        assertFalse(documentHasFile(doc));
    }

    @Test(timeout = 120000)
    public void aFolderMovedOnDiskLeavesASiblingWhoseNameItBeginsAlone() throws Exception
    {
        new File(doc.getParentFile(), "plans").mkdirs();
        // plans is a prefix of plans2, so renaming plans checks that paths under plans2 are not
        // taken to be inside it.
        new File(doc.getParentFile(), "plans2").mkdirs();
        File a = main.newWordFile("plans/a.doc");
        File b = main.newWordFile("plans2/b.doc");
        library.getTrackCommand(a).execute();
        library.getTrackCommand(b).execute();
        assertTrue(RunningMain.waitFor(() -> library.getFindDocumentCommand(a).execute() != null
            && library.getFindDocumentCommand(b).execute() != null, 20000));
        RunningMain.settle(a);
        RunningMain.settle(b);
        // The second document is fetched before the folder rename so it can be refetched
        // afterwards and compared.
        final DocumentEntity second = (DocumentEntity) library.getFindDocumentCommand(b).execute();

        File notes = new File(doc.getParentFile(), "notes");
        assertTrue(a.getParentFile().renameTo(notes));
        // After plans is renamed to notes, a.doc lives at notes/a.doc.
        File moved = new File(notes, "a.doc");
        assertTrue("moved", RunningMain.waitFor(() -> hasLiveFile((DocumentEntity) library.getFindDocumentCommand(moved).execute(), moved), 30000));
        // b.doc under plans2 must still be a live file of its document after the rename of plans.
        assertTrue(hasLiveFile((DocumentEntity) second.refetch(), b));
    }

    @Test(timeout = 120000)
    public void aTrackedDocumentChangedOnDiskUpdatesItsState() throws Exception
    {
        final DocumentEntity first = (DocumentEntity) library.getFindDocumentCommand(doc).execute();
        File other = main.newWordFile("other.doc");
        library.getTrackCommand(other).execute();
        assertTrue(RunningMain.waitFor(() -> library.getFindDocumentCommand(other).execute() != null, 20000));
        RunningMain.settle(other);
        final DocumentEntity second = (DocumentEntity) library.getFindDocumentCommand(other).execute();

        // overwritten on disk with a copy of the other document
        Files.copy(other.toPath(), doc.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Once overwritten with the other document's content, the doc path must become a live file
        // of the second document.
        assertTrue("now a file of the other document", RunningMain.waitFor(() -> hasLiveFile((DocumentEntity) second.refetch(), doc), 30000));
        // The same path must stop being a live file of the first document; this is polled
        // separately because the two updates may not be seen at the same moment.
        assertTrue(RunningMain.waitFor(() -> !hasLiveFile((DocumentEntity) first.refetch(), doc), 30000));
        // The find command for the path now returns the second document.
        assertEquals(second.getId(), ((DocumentEntity) library.getFindDocumentCommand(doc).execute()).getId());
    }
}
