/*
 * Checks that a data directory locked by one process is refused to another. The test runs this
 * class's main in a child JVM with ice.user.appdir set to a new temporary directory and waits for
 * its "locked" line. It then initializes RootDirectoryImpl on the same directory in this JVM,
 * which must throw ProcessAlreadyRunningFailureException.
 */
package com.jalteza.infrastructure.rootdirectory;

import static org.junit.Assert.assertEquals;

import com.jalteza.infrastructure.InfrastructureTestLayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

public class RootDirectoryImplTest {

    /** Run in a second process: locks the data directory named by ice.user.appdir and holds it until stdin closes. */
    public static void main(String[] args) throws Exception {
        new RootDirectoryImpl(new RootApplicationDirectoryImpl()).initialize("other process");
        System.out.println("locked");
        // Flushing lets the parent see the line at once; the read on stdin then blocks, so the
        // lock is held until the parent destroys the process.
        System.out.flush();
        System.in.read();
    }

    @Test(timeout = 60000, expected = ProcessAlreadyRunningFailureException.class)
    public void aDataDirectoryLockedByAnotherProcessIsRefused() throws Exception {
        File dir = Files.createTempDirectory("ice").toFile();
        // The child uses the same java binary and class path; its error output is merged into
        // stdout so that a startup failure reaches the same reading loop.
        Process other = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dice.user.appdir=" + dir.getPath(),
                RootDirectoryImplTest.class.getName()).redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(other.getInputStream()));
            String line;
            // Other output lines are skipped; if the child exits without printing "locked", line
            // is null and the assertion below fails.
            while ((line = out.readLine()) != null && !line.equals("locked")) {
            }
            assertEquals("locked", line);
            // The property is set only after the child holds the lock, so this process points at
            // the same directory.
            System.setProperty("ice.user.appdir", dir.getPath());
            new RootDirectoryImpl(new RootApplicationDirectoryImpl()).initialize("this process");
        } finally {
            // The child is destroyed and waited for so that its lock is released before the
            // directory is deleted.
            other.destroy();
            other.waitFor();
            InfrastructureTestLayer.delete(dir);
        }
    }
}
