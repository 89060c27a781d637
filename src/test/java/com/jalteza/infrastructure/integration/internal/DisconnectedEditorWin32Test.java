/*
 * Checks how DisconnectedEditor writes and reads version stamps as document properties of a
 * compound document. Each test builds a minimal compound file with a WordDocument stream and
 * summary information that holds a last author and a last save time. The version test stamps twice
 * and checks that each stamp reads back and that the keys of the first stamp disappear. The other
 * test checks the exceptions for a plain text file and for a missing file.
 */
package com.jalteza.infrastructure.integration.internal;

import static org.junit.Assert.*;

import com.jalteza.domain.document.documentfile.VersionDescriptor;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierFactory;
import com.jalteza.infrastructure.identifier.WindowsIdentifierFactory;
import com.jalteza.infrastructure.util.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;

import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DisconnectedEditorWin32Test
{
    /**
     * A fixed last save time, so the time stamp read back can be compared exactly.
     */
    private static final Date LAST_SAVE = new Date(1000000000000L);
    private File dir;
    private String doc;
    /**
     * JUnit creates a new test instance for each test, so each test gets its own editor.
     */
    private final DisconnectedEditor editor = new DisconnectedEditor();

    @Before
    public void setUp() throws Exception
    {
        dir = Files.createTempDirectory("stamp").toFile();
        doc = new File(dir, "report.doc").getPath();
        // A WordDocument stream of 4096 zero bytes and the summary stream are enough for the
        // editor to accept the file as a compound document.
        try (POIFSFileSystem fs = new POIFSFileSystem(); FileOutputStream out = new FileOutputStream(doc))
        {
            fs.createDocument(new ByteArrayInputStream(new byte[4096]), "WordDocument");
            SummaryInformation si = PropertySetFactory.newSummaryInformation();
            si.setLastAuthor("alice");
            si.setLastSaveDateTime(LAST_SAVE);
            si.write(fs.getRoot(), SummaryInformation.DEFAULT_STREAM_NAME);
            fs.writeFilesystem(out);
        }
    }

    @After
    public void tearDown()
    {
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();
    }

    private VersionDescriptor stamp() throws Exception
    {
        IdentifierFactory ids = WindowsIdentifierFactory.getInstance();
        // A master document: its document id is its master id.
        Identifier documentId = ids.create();
        VersionDescriptor version = new VersionDescriptor(ids.create(), documentId, documentId, ids.create(), 3);
        Properties props = version.getAsProperties();
        // This entry goes along with the stamp's own properties. The version test then checks that
        // keys of an earlier stamp are gone after the next stamp.
        props.setProperty("NextPage*", "##DEL##");
        editor.setFileProperties(doc, props, true, false);
        return version;
    }

    /**
     * Compares version, document, sequence number and author; the time stamp is checked
     * separately.
     */
    private static void assertStamp(VersionDescriptor expected, Properties read) throws Exception
    {
        VersionDescriptor actual = new VersionDescriptor(read);
        assertEquals(expected.getVersionId(), actual.getVersionId());
        assertEquals(expected.getDocumentId(), actual.getDocumentId());
        assertEquals(expected.getSequenceNumber(), actual.getSequenceNumber());
        assertEquals(expected.getAuthorId(), actual.getAuthorId());
    }

    @Test
    public void versionStampReadsBack() throws Exception
    {
        assertTrue(editor.canSetFileProperties(doc));
        VersionDescriptor version = stamp();
        Properties read = editor.getFileProperties(doc);
        assertStamp(version, read);
        // The file holds no time stamp of its own, so the summary's last save time is taken.
        assertEquals(DateUtils.renderIso8601Date(LAST_SAVE), read.getProperty(Editor.TIME_STAMP_KEY));

        // A new stamp replaces the old one's properties.
        VersionDescriptor second = stamp();
        read = editor.getFileProperties(doc);
        assertStamp(second, read);
        // Each key of the first stamp that the second stamp does not also carry must be gone,
        // except the time stamp key.
        for (Object key : version.getAsProperties().keySet())
            if (!key.equals(Editor.TIME_STAMP_KEY) && !second.getAsProperties().containsKey(key))
                assertFalse(key.toString(), read.containsKey(key));
    }

    @Test
    public void filesThatAreNoCompoundDocumentsAreRefused() throws Exception
    {
        File text = new File(dir, "plain.doc");
        Files.write(text.toPath(), "just text".getBytes());
        // Plain text is not a compound document, so setting is refused up front and reading raises
        // the format exception.
        assertFalse(editor.canSetFileProperties(text.getPath()));
        try
        {
            editor.getFileProperties(text.getPath());
            fail();
        }
        catch (AIFileFormatException expected)
        {
        }
        String missing = new File(dir, "missing.doc").getPath();
        try
        {
            editor.fileHasProperty(missing, "x");
            fail();
        }
        catch (AIException expected)
        {
            // A missing file raises a general AIException, not a format exception, and its message
            // names the path.
            assertFalse(expected instanceof AIFileFormatException);
            assertTrue(expected.getMessage(), expected.getMessage().contains(missing));
        }
    }
}
