/*
 * Exercises the file archive of a started infrastructure layer. A file is stored under a new
 * identifier, checked by hash and compressed size, restored and staged, then deleted. A second
 * test checks how staging picks a free file name when the requested one is taken: numbered compare
 * files, and a " (n)" suffix for plain staging.
 */
package com.jalteza.infrastructure.filearchive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalteza.infrastructure.InfrastructureTestLayer;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class CompressedFileArchiveTest {

    @Test(timeout = 60000)
    public void aFileIsArchivedRestoredAndDeleted() throws Exception {
        InfrastructureTestLayer infra = new InfrastructureTestLayer();
        try {
            FileArchive archive = (FileArchive) infra.get(FileArchive.class);
            Identifier id = ((IdentifierFactory) infra.get(IdentifierFactory.class)).create();
            // 20000 identical bytes compress well, so the stored file is smaller than the content.
            byte[] content = new byte[20000];
            Arrays.fill(content, (byte) 'x');
            File source = new File(infra.directory, "report.doc");
            Files.write(source.toPath(), content);

            // archive returns the content hash. computeHash recomputes it from the stored copy, so
            // equal values show the copy is intact.
            long hash = archive.archive(id, source);
            assertTrue(archive.isArchived(id));
            assertEquals(hash, archive.computeHash(id));
            // stored compressed
            assertTrue(archive.getArchivedFileRaw(id).length() < content.length);

            File restored = archive.restore(id, new File(infra.directory, "restored.doc"));
            assertArrayEquals(content, Files.readAllBytes(restored.toPath()));
            // Staging yields a fresh copy with the given extension, which the archive recognises
            // as one of its staged files.
            File staged = archive.stageArchivedFile(id, ".doc");
            assertTrue(archive.isStagedArchiveFile(staged));
            assertArrayEquals(content, Files.readAllBytes(staged.toPath()));

            archive.delete(id);
            assertFalse(archive.isArchived(id));
        } finally {
            infra.stopAndDelete();
        }
    }

    @Test(timeout = 60000)
    public void compareResultFilesGetTheNextFreeNumber() throws Exception {
        InfrastructureTestLayer infra = new InfrastructureTestLayer();
        try {
            FileArchive archive = (FileArchive) infra.get(FileArchive.class);
            // Compare files are numbered from 1, and each call takes the next number: "Compare 1 -
            // ", then "Compare 2 - ".
            assertEquals("Compare 1 - a.doc", archive.createStageFileForCompare("a.doc").getName());
            assertEquals("Compare 2 - a.doc", archive.createStageFileForCompare("a.doc").getName());
            assertEquals("a.doc", archive.createStageFile("a.doc").getName());
            // The first staged file keeps the plain name. The next one appends " (2)" after the
            // whole name, extension included.
            assertEquals("a.doc (2)", archive.createStageFile("a.doc").getName());
        } finally {
            infra.stopAndDelete();
        }
    }
}
