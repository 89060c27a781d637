/*
 * Checks the footer manager against the stub server: before anything is fetched the current
 * timestamp is -1, and after refreshFooters it equals the manifest's timestamp, the text footer's
 * payload matches the stub file and three footers are mapped. The second test parses manifests
 * directly and shows that a footers element is read only when it carries a type attribute.
 */
package com.jalteza.domain.footer.service;

import static org.junit.Assert.*;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.domain.footer.FooterEntity;
import com.jalteza.domain.footer.FooterManager;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The footer manager reads the server's footer manifest and stores the footers it lists.
 */
public class FooterManagerImplTest extends DomainTestSupport.LayerCase {

    @ClassRule
    public static final DomainTestSupport.Server server = new DomainTestSupport.Server();

    @Test(timeout = 60000)
    public void manifestFootersAreFetchedAndStored() throws Exception {
        FooterManagerImpl footers = (FooterManagerImpl) app.service(FooterManager.class);
        // -1 marks that no manifest has been stored yet.
        assertEquals(-1L, footers.findCurrentTimestamp());
        footers.refreshFooters();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        // The manifest's timestamp text is parsed with this pattern, zone included, so both sides
        // compare as milliseconds.
        assertEquals(format.parse("2026-01-01 00:00:00 GMT").getTime(), footers.findCurrentTimestamp());
        FooterEntity txt = footers.getNextTxtFooter();
        // The expected payload is the stub server's own footer file, decoded as UTF-8.
        String expected = new String(Files.readAllBytes(new File("stubs/server-files/footers/footer_txt.txt").toPath()), "UTF-8");
        assertEquals(expected, txt.getPayload());
        assertEquals(3, footers.createFooterMap().size());
    }

    @Test(timeout = 10000)
    public void footersClauseNeedsItsTypeAttribute() {
        // Shared manifest opening; only the footers element differs between the two parses.
        String head = "<manifest><timestamp>2026-01-01 00:00:00 GMT</timestamp><locale>en_US</locale>";
        FooterManifest typed = new FooterManifest();
        typed.parse(head + "<footers type=\"TXT\"><footer>a.txt</footer><footer>b.txt</footer></footers></manifest>");
        // Footer names are grouped under the type attribute's value, in document order.
        assertEquals(java.util.Arrays.asList("a.txt", "b.txt"), typed.getFooterMap().get("TXT"));
        FooterManifest untyped = new FooterManifest();
        untyped.parse(head + "<footers kind=\"TXT\"><footer>a.txt</footer></footers></manifest>");
        // With kind instead of type the footers element is ignored and the map stays empty.
        assertTrue(untyped.getFooterMap().isEmpty());
    }
}
