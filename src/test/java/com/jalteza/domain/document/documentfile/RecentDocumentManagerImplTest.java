/*
 * Checks that tracking two new Word files puts both into the recent documents list, newest first.
 * The list must start empty, the two files are tracked one after the other, and the test polls
 * until the list holds two entries before reading it, since the entries may not be there the
 * moment tracking returns.
 */
package com.jalteza.domain.document.documentfile;

import static org.junit.Assert.*;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.RecentDocumentManager;

import java.io.File;
import java.util.List;

import org.junit.Test;

/**
 * A registered file enters the recent documents list.
 */
public class RecentDocumentManagerImplTest extends DomainTestSupport.IdentityCase {

    @Test(timeout = 60000)
    public void trackedFilesAreRecorded() throws Exception {
        final RecentDocumentManager recent = (RecentDocumentManager) app.service(RecentDocumentManager.class);
        // The list must start empty, so the later count of two can only come from these two files.
        assertTrue(recent.getRecentDocuments().isEmpty());
        final File first = app.newWordFile("one.doc");
        final File second = app.newWordFile("two.doc");
        app.track(first);
        app.track(second);
        DomainTestSupport.waitFor("recent documents", new DomainTestSupport.Condition() {
            public boolean holds() {
                return recent.getRecentDocuments().size() == 2;
            }
        });
        List files = recent.getRecentDocuments();
        // The file tracked second is expected at index 0, so the list is ordered most recent
        // first.
        assertEquals(second.getName(), ((FileEntity) files.get(0)).getName());
        assertEquals(first.getName(), ((FileEntity) files.get(1)).getName());
    }
}
