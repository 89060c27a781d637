/*
 * Builds a stamp as a map of property names to values and hands it to VersionDescriptor to check
 * how it is read back. A full stamp yields its document id, master id and sequence number; a
 * document id that is not valid Base64 raises EncodingException; and a stamp missing its version
 * id yields a null document id instead of an error.
 */
package com.jalteza.domain.document.documentfile;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A stamp read back from a file: valid stamps give their ids, a badly encoded id is an
 * EncodingException, and an incomplete stamp reads as untracked.
 */
public class VersionDescriptorTest {

    /**
     * Suffix appended to every per-version property name; the descriptor reaches those entries
     * through the ExtendedVersionId entry, which holds this same value.
     */
    private static final String EXT = "Xx9lO37/RyWoWHjcYzD0Tw==";

    /**
     * Builds a complete stamp in which only the document id varies, so each test changes one
     * thing.
     */
    private Map stamp(String documentId) {
        Map m = new HashMap();
        m.put("NextPage ExtendedVersionId", EXT);
        m.put("NextPage MetadataVersion." + EXT, "1.2");
        m.put("NextPage DocumentId." + EXT, documentId);
        m.put("NextPage VersionId." + EXT, "EAd2k+c6Qneneto9DVfcCQ==");
        m.put("NextPage SequenceNumber." + EXT, "2");
        m.put("NextPage AuthorId." + EXT, "fgQBgr0HTJ+Op6OH+zj3+w==");
        m.put("NextPage TimeStamp", "2004-03-01T12:30:00");
        return m;
    }

    @Test
    public void stampIsReadBack() throws Exception {
        VersionDescriptor vd = new VersionDescriptor(stamp("tBfRYCMvTpuQfaGpTnJWzA=="));
        assertEquals("tBfRYCMvTpuQfaGpTnJWzA==", vd.getDocumentId().toBase64String());
        // With no separate master id in the stamp, the master id reads back as the document id.
        assertEquals("tBfRYCMvTpuQfaGpTnJWzA==", vd.getMasterDocId().toBase64String());
        assertEquals(2, vd.getSequenceNumber());
    }

    @Test(expected = EncodingException.class)
    public void badlyEncodedIdIsAnEncodingException() throws Exception {
        new VersionDescriptor(stamp("not*an*id"));
    }

    @Test
    public void stampWithoutVersionIdReadsAsUntracked() throws Exception {
        Map m = stamp("tBfRYCMvTpuQfaGpTnJWzA==");
        // Removing this single entry is enough for the whole stamp to read as untracked.
        m.remove("NextPage VersionId." + EXT);
        assertNull(new VersionDescriptor(m).getDocumentId());
    }
}
