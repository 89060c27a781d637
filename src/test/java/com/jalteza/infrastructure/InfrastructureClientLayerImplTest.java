/*
 * Starts the real infrastructure layer on a fresh data directory and checks what it creates there:
 * the directory lock, the log file and its configuration, and system preferences copied from their
 * defaults. It then checks that out-of-range preference values are clamped and that saved values
 * reach the properties file. After stopping the layer, it confirms that the directory lock can be
 * taken again.
 */
package com.jalteza.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalteza.infrastructure.preference.SystemPreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.junit.Test;

public class InfrastructureClientLayerImplTest {

    @Test(timeout = 60000)
    public void theLayerStartsUpOnAnEmptyDataDirectoryAndStops() throws Exception {
        // The constructor already starts the layer, so everything checked below exists on return.
        InfrastructureTestLayer infra = new InfrastructureTestLayer();
        File dir = infra.directory;
        try {
            // root directory created and locked, logging into it
            assertTrue(new File(dir, "NextPageDirectoryLock").isFile());
            // The root logger's appender named "nextpage.log" shows that logging was redirected
            // into the data directory.
            assertNotNull(Logger.getRootLogger().getAppender("nextpage.log"));
            assertTrue(new File(dir, "nextpage.log").isFile());
            assertTrue(new File(dir, "log4j.properties").isFile());

            // preferences copied from their defaults and read
            SystemPreferenceManager prefs = (SystemPreferenceManager) infra.get(SystemPreferenceManager.class);
            assertEquals("120", load(new File(dir, "system_prefs.properties")).getProperty("network.polling.interval"));
            assertEquals(120, prefs.getInt("network.polling.interval", -1));

            // validated: a value out of range is brought to the nearest bound
            prefs.put("network.polling.retries", "9");
            // 9 is above the allowed maximum, so reading it returns the upper bound 5.
            assertEquals(5, prefs.getInt("network.polling.retries", -1));
            prefs.put("network.polling.interval", "0");
            // 0 is below the minimum, so reading it returns 1.
            assertEquals(1, prefs.getInt("network.polling.interval", -1));

            // saved
            prefs.put("network.polling.retries", "4");
            prefs.save();
            assertEquals("4", load(new File(dir, "system_prefs.properties")).getProperty("network.polling.retries"));
            assertEquals(4, prefs.getInt("network.polling.retries", -1));
        } finally {
            infra.stop();
        }
        // stopping releases the lock
        RandomAccessFile file = new RandomAccessFile(new File(dir, "NextPageDirectoryLock"), "rw");
        try {
            // A non-null lock can only be obtained once the stopped layer has given up its own
            // lock on the file.
            FileLock lock = file.getChannel().tryLock();
            assertNotNull(lock);
            lock.release();
        } finally {
            file.close();
            // The parent is removed because the default data directory is a "data" folder inside a
            // temporary folder.
            InfrastructureTestLayer.delete(dir.getParentFile());
        }
    }

    /**
     * Reads the file as written on disk, independently of the preference manager's in-memory copy.
     */
    private static Properties load(File file) throws Exception {
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }
}
