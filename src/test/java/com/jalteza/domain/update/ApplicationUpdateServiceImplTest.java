/*
 * Checks that an update whose installer has no valid signature is refused. An update catalogue and
 * an installer file are written into a temporary folder and served by GlobalServerStandIn on a
 * free loopback port, and the update port preference is pointed at that port. installUpdate runs
 * asynchronously. The test waits for the failure status on the event bus, then checks that the
 * service has stopped downloading and installing and that no installer is left behind.
 */
package com.jalteza.domain.update;

import static org.junit.Assert.*;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.infrastructure.event.EventConsumer;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.util.ProductVersion;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Properties;

import org.junit.Test;

import standin.server.GlobalServerStandIn;

/**
 * "Update now": the update server offers a newer build whose installer carries no valid
 * signature; the program refuses to run it.
 */
public class ApplicationUpdateServiceImplTest extends DomainTestSupport.LayerCase {

    @Test(timeout = 60000)
    public void anUnsignedInstallerIsRefusedAndTheUpdateStateReset() throws Exception {
        // One above the running build, so the catalogue entry from build-1 to build applies; a
        // running build 41 is offered 42.
        int build = new ProductVersion().getBuildNumber() + 1;
        File files = Files.createTempDirectory(app.appDir.toPath(), "server").toFile();
        new File(files, "update").mkdir();
        Files.write(new File(files, "update/update_installer.xml").toPath(), ("<updates><update from-build=\"" + (build - 1)
                + "\" to-build=\"" + build + "\" manual-update=\"false\"/></updates>").getBytes());
        Files.write(new File(files, "update/NextPage_" + build).toPath(), "MZ unsigned".getBytes());
        int port;
        // Port 0 makes the system choose a free loopback port. The socket closes at once so the
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Properties prefs = GlobalServerStandIn.loadLocalPrefs();
        // Every preference ending in ".port" gets the same port, so each endpoint the server opens
        // listens there.
        for (Iterator i = prefs.keySet().iterator(); i.hasNext();) {
            String key = (String) i.next();
            if (key.endsWith(".port")) prefs.setProperty(key, String.valueOf(port));
        }
        GlobalServerStandIn server = new GlobalServerStandIn(prefs, files, null);
        server.start();
        try {
            ((SystemPreferenceManager) app.service(SystemPreferenceManager.class)).put("local.clear.update.port", String.valueOf(port));
            // A one-element array, because the anonymous consumer can only capture a final
            // variable. The bus thread writes it and the waiting test thread reads it.
            final ApplicationUpdateStatusEvent[] failed = new ApplicationUpdateStatusEvent[1];
            app.context.getEventBus().register(new EventConsumer() {
                public void handleStatus(ApplicationUpdateStatusEvent event) {
                    if (event.isFailure()) failed[0] = event;
                }
            });
            final ApplicationUpdateService updates = (ApplicationUpdateService) app.service(ApplicationUpdateService.class);
            updates.installUpdate();
            DomainTestSupport.waitFor("the update failed notice", new DomainTestSupport.Condition() {
                public boolean holds() {
                    return failed[0] != null;
                }
            });
            assertEquals(build, failed[0].getBuildNumber());
            assertFalse(updates.isDownloading());
            assertFalse(updates.isInstalling());
            // The downloaded installer would sit in the application's update folder with an .exe
            // suffix. After the refusal it must not exist.
            assertFalse("installer removed", new File(app.appDir, "update/NextPage_" + build + ".exe").exists());
        } finally {
            server.stop();
        }
    }
}
