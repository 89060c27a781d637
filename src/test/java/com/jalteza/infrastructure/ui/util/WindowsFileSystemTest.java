/*
 * Checks that WindowsFileSystem reports the user's home folder as neither a system folder nor a
 * compressed zipped folder.
 */
package com.jalteza.infrastructure.ui.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class WindowsFileSystemTest {

    @Test
    public void foldersWithoutATypeDescriptionAreNoSystemOrZippedFolders() {
        File home = new File(System.getProperty("user.home"));
        assertFalse(WindowsFileSystem.isSystemFolder(home));
        assertFalse(WindowsFileSystem.isCompressedZippedFolder(home));
    }
}
