/*
 * Points ice.user.appdir at a fresh temporary directory for each test. Afterwards it restores the
 * earlier value, or clears the property if there was none, and deletes the directory. One test
 * builds a number of platform classes, round-trips a secret through Win32SecretStore, and checks
 * that the integration server's named event is signaled after startUp and gone after shutDown. The
 * other writes a registry value under the hkcu hive and reads it back with different letter case,
 * a name that was not written, and a buffer that is too small.
 */
package com.jalteza.infrastructure.os.windows;

import static org.junit.Assert.*;

import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.integration.FileSystemWatcherImpl;
import com.jalteza.infrastructure.integration.internal.IntegrationServer;
import com.jalteza.infrastructure.network.global.http.HttpBasicTransportImpl;
import com.jalteza.infrastructure.network.remotable.HTTPRatificationMessageTransport;
import com.jalteza.infrastructure.security.Win32SecretStore;
import com.jalteza.infrastructure.ui.util.WindowsImageCache;
import com.jalteza.infrastructure.util.SystemInformation;
import com.jalteza.ui.UpgradeManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Win32ImplTest
{
    private File dataDir;
    private String oldDataDir;

    @Before
    public void setUp() throws Exception
    {
        dataDir = Files.createTempDirectory("win32test").toFile();
        // setProperty returns the previous value, or null if there was none; tearDown uses it to
        // put the property back.
        oldDataDir = System.setProperty("ice.user.appdir", dataDir.getPath());
    }

    @After
    public void tearDown() throws Exception
    {
        if (oldDataDir == null)
            System.clearProperty("ice.user.appdir");
        else
            System.setProperty("ice.user.appdir", oldDataDir);
        // Sorting paths in reverse order puts children before their parent directories, because a
        // directory cannot be deleted while it still has entries.
        Files.walk(dataDir.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    @Test(timeout = 20000)
    public void callersGetThroughTheirConstructors() throws Exception
    {
        new Win32Impl();
        // The test expects no installed JRE version to be found where it runs.
        assertEquals("None Found", new SystemInformation().getInstalledJreVersion());
        UpgradeManager.execute();
        Win32SecretStore store = new Win32SecretStore(null);
        byte[] sealed = store.encrypt("secret".getBytes());
        // The sealed bytes must differ from the plaintext, and decrypt must give the plaintext
        // back.
        assertFalse(Arrays.equals("secret".getBytes(), sealed));
        assertEquals("secret", new String(store.decrypt(sealed)));
        assertNotNull(new WindowsImageCache(dataDir.getPath(), null));
        assertNotNull(new HttpBasicTransportImpl(null));
        assertNotNull(new HTTPRatificationMessageTransport(null));
        assertNotNull(new FileSystemWatcherImpl(null, dataDir, true, 4096, null));

        // The integration server signals its clients through a named event.
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        // The server writes its configuration into config, where a check below looks for a port
        // entry.
        IntegrationServer server = new IntegrationServer(null, config,
                        "NextPage Application Integration Server Available Event");
        server.startUp();
        ByteArrayOutputStream diagnostics = new ByteArrayOutputStream();
        server.printDiagnostics(new PrintStream(diagnostics, true));
        // The diagnostics text is the assertion message, so a failure prints the whole report.
        assertTrue(diagnostics.toString(), diagnostics.toString().contains("Server available event : signaled"));
        assertTrue(config.toString().contains("port="));
        server.shutDown();
        // reset empties the buffer so that the second report is checked on its own.
        diagnostics.reset();
        server.printDiagnostics(new PrintStream(diagnostics, true));
        assertTrue(diagnostics.toString(), diagnostics.toString().contains("event doesn't exist"));
    }

    @Test
    public void registryValueReadsBackWhatWasSet() throws ApplicationException
    {
        Win32 win32 = new Win32Impl();
        int hkcu = -2147483647;
        // The value must be absent before the test writes it; a value left over from an earlier
        // run would fail here.
        assertNull(win32.getRegistryValue(hkcu, "Software\\Classes\\nextpage", "URL Protocol", 256));
        win32.setRegistryKeyAndValue(hkcu, "Software\\Classes\\nextpage", "URL Protocol", "yes", 1);
        win32.setRegistryKeyAndValue(hkcu, "Software\\Classes\\nextpage\\shell", null, null, 1);
        // The key path and value name are written in a different letter case from when they were
        // set, and the value is still found.
        assertEquals("yes", win32.getRegistryValue(hkcu, "software\\classes\\NEXTPAGE", "url protocol", 256));
        // A value name that was never written reads as null.
        assertNull(win32.getRegistryValue(hkcu, "Software\\Classes\\nextpage", "Other", 256));
        // Too small a buffer fails as ERROR_MORE_DATA does.
        assertNull(win32.getRegistryValue(hkcu, "Software\\Classes\\nextpage", "URL Protocol", 2));
    }
}
