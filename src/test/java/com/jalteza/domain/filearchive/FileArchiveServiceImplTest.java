/*
 * Preserves the latest version of a tracked file, then checks that an archived file entity exists
 * as a separate file on disk and that the version is marked preserved; it then unpreserves the
 * version and checks the archive file is gone. canExecute on each command shows which of the two
 * is allowed at each stage.
 */
package com.jalteza.domain.filearchive;

import static org.junit.Assert.*;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.domain.document.OsFileEntity;
import com.jalteza.domain.document.OsFileEntityRepository;
import com.jalteza.domain.document.VersionEntity;

import java.io.File;

import org.junit.Test;

/**
 * Preserving a version copies its file into the archive; unpreserving removes the copy.
 */
public class FileArchiveServiceImplTest extends DomainTestSupport.IdentityCase {

    /**
     * Looks up the archive file recorded for a version; null when none is recorded.
     */
    private OsFileEntity archived(VersionEntity version) {
        return ((OsFileEntityRepository) app.service(OsFileEntityRepository.class)).findArchiveFile(version);
    }

    @Test(timeout = 60000)
    public void preserveArchivesAVersionAndUnpreserveRemovesIt() throws Exception {
        File file = app.newWordFile("contract.doc");
        VersionEntity version = app.track(file).getLatestKnownVersion();
        // Unpreserve is not allowed before the version has been preserved.
        assertFalse(app.commands().getUnpreserveCommand(version).canExecute());

        app.run(app.commands().getPreserveCommand(version));
        OsFileEntity archive = archived(version);
        assertNotNull(archive);
        assertTrue(archive.isCategoryArchived());
        assertTrue(archive.getFile().exists());
        // The archive is a separate copy, not the tracked file itself.
        assertFalse(archive.getFile().equals(file));
        // The version is read again through findDocument so the preserved flag is the one stored
        // by the command.
        assertTrue(app.findDocument(file).getLatestKnownVersion().isPreserved());
        assertFalse(app.commands().getPreserveCommand(version).canExecute());

        app.run(app.commands().getUnpreserveCommand(version));
        OsFileEntity after = archived(version);
        // After unpreserving, the entity may be gone or kept under another category; either
        // passes.
        assertTrue(after == null || !after.isCategoryArchived());
        // The archive file captured earlier is checked on disk, so the copy itself must be
        // deleted.
        assertFalse(archive.getFile().exists());
    }
}
