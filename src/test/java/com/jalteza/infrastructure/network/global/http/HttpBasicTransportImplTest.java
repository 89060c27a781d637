/*
 * Starts the test server with NetworkTestLayer.startServer and a layer holding
 * HttpBasicTransportImpl. Host, port, path and resource come from SystemPreferenceManager URL
 * descriptors under "clear", and each test sends its requests with them. setUp starts the server
 * before the layer, and tearDown stops the layer first. The tests cover a text fetch, a download
 * into a file, a POST whose body the server records, and a missing resource that must surface as
 * ServiceCommunicationException.
 */
package com.jalteza.infrastructure.network.global.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalteza.exception.ServiceCommunicationException;
import com.jalteza.infrastructure.InfrastructureLayer;
import com.jalteza.infrastructure.network.NetworkTestLayer;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.infrastructure.preference.UrlDescriptor;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.server.GlobalServerStandIn;

/** Footers, the update manifest and usage stats over the plain HTTP transport, as the settings name them. */
public class HttpBasicTransportImplTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private GlobalServerStandIn server;
    private InfrastructureLayer layer;
    private HttpBasicTransport transport;
    private SystemPreferenceManager prefs;

    @Before
    public void setUp() throws Exception {
        server = NetworkTestLayer.startServer();
        layer = NetworkTestLayer.start(temp, new Class[] {HttpBasicTransportImpl.class});
        transport = (HttpBasicTransport) layer.getService(HttpBasicTransport.class);
        prefs = (SystemPreferenceManager) layer.getService(SystemPreferenceManager.class);
    }

    @After
    public void tearDown() {
        layer.stop();
        server.stop();
    }

    @Test(timeout = 20000)
    public void theFooterManifestAndAFooterItNamesAreFetched() throws Exception {
        // The descriptor's resource names the footer manifest; the footer itself is fetched from
        // the same path, using the file name that the manifest lists.
        UrlDescriptor corporate = prefs.getUrlDescriptor("clear", "corporate");

        String manifest = transport.fetchUrlContent(corporate.getHost(), corporate.getPort(),
            corporate.getPath(), corporate.getResource(), corporate.isSecure());
        String footer = transport.fetchUrlContent(corporate.getHost(), corporate.getPort(),
            corporate.getPath(), "footer_txt.txt", corporate.isSecure());

        // The fetched text serves as the assertion message, so a failed match shows what the
        // server sent.
        assertTrue(manifest, manifest.contains("<footer>footer_txt.txt</footer>"));
        assertTrue(footer, footer.contains("<np:filename/>"));
    }

    @Test(timeout = 20000)
    public void theUpdateManifestIsDownloadedIntoAFile() throws Exception {
        UrlDescriptor update = prefs.getUrlDescriptor("clear", "update");
        File local = temp.newFile("update_installer.xml");

        // The file name is appended directly to the descriptor's path; null goes where
        // HttpBasicTransportWin32Test passes bytes to be posted.
        transport.fetchUrlContentIntoFile(update.getHost(), update.getPort(),
            update.getPath() + "update_installer.xml", update.isSecure(), null, local);

        assertTrue(new String(Files.readAllBytes(local.toPath()), "UTF-8").contains("to-build="));
    }

    @Test(timeout = 20000)
    public void postedUsageStatsAreKeptByTheServer() throws Exception {
        UrlDescriptor stats = prefs.getUrlDescriptor("clear", "stats");

        // The resource is null and the last argument is the request body; the server adds the body
        // text to its stats list.
        transport.fetchUrlContent(stats.getHost(), stats.getPort(), stats.getPath(), null,
            stats.isSecure(), "usage=1".getBytes("US-ASCII"));

        // get(0) expects this to be the first stats post that the freshly started server has
        // received.
        assertEquals("usage=1", server.getStats().get(0));
    }

    @Test(expected = ServiceCommunicationException.class, timeout = 20000)
    public void aMissingFileIsACommunicationError() throws Exception {
        UrlDescriptor update = prefs.getUrlDescriptor("clear", "update");

        // The server has no file by this name, and the failed response must come out as
        // ServiceCommunicationException.
        transport.fetchUrlContent(update.getHost(), update.getPort(), update.getPath(), "missing.xml", update.isSecure());
    }
}
