/*
 * Checks the drive scanner against a drive list given through the win32.drives system property. A
 * real directory counts as a fixed drive; a symbolic link counts as a mapped drive and is resolved
 * to its target.
 */
package com.jalteza.infrastructure.integration;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DriveScannerWin32Test
{
    private File dir;

    @Before
    public void setUp() throws Exception
    {
        // Canonical form lets expected paths compare equal with the paths the scanner builds from
        // the drive list.
        dir = Files.createTempDirectory("drives").toFile().getCanonicalFile();
    }

    @After
    public void tearDown()
    {
        System.clearProperty("win32.drives");
        // A flat delete is enough, because the test creates entries only directly in the folder;
        // deleting the link leaves its target alone.
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();
    }

    @Test
    public void drivesComeFromTheDriveListAndMappingsResolve() throws Exception
    {
        File fixed = new File(dir, "fixed");
        File target = new File(dir, "target");
        File mapped = new File(dir, "mapped");
        assertTrue(fixed.mkdir() && target.mkdir());
        Files.createSymbolicLink(mapped.toPath(), target.toPath());
        // Drives are separated by the platform path separator.
        System.setProperty("win32.drives", fixed + File.pathSeparator + mapped);

        DriveScannerImpl scanner = new DriveScannerImpl();
        // The mapped drive is resolved, not watched; the whole of / never is.
        assertEquals(Arrays.asList(fixed), Arrays.asList(scanner.getFixedDrives()));
        assertEquals(new File(target, "a/b.doc"), scanner.resolvePath(new File(mapped, "a/b.doc")));
        File beside = new File(dir, "mappedOther/b.doc");
        // "mappedOther" only starts with the mapped drive's name, so it is not rewritten: matching
        // works on whole path components.
        assertEquals(beside, scanner.resolvePath(beside));
    }
}
