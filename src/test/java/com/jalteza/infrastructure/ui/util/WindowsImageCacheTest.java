/*
 * Runs WindowsImageCache with an ImageCachePathImpl inside an SWT display supplied by
 * SwtTestSupport.withDisplay. The first test checks that named images are cached and handed out
 * again, that passing true gives a different image, and that doStop disposes the cached images.
 * The second checks that small file-type images are shared between files with the same extension,
 * whatever its letter case.
 */
package com.jalteza.infrastructure.ui.util;

import static org.junit.Assert.*;

import com.jalteza.infrastructure.ui.widget.SwtTestSupport;

import java.io.File;
import java.io.IOException;

import org.eclipse.swt.graphics.Image;
import org.junit.Test;

public class WindowsImageCacheTest {

    @Test(timeout = 20000)
    public void givesNamedImagesFromTheImageFolderAndCachesThem() {
        SwtTestSupport.withDisplay(display -> {
            WindowsImageCache cache = new WindowsImageCache(new ImageCachePathImpl(), null);
            Image about = cache.getImage("about.gif");
            assertNotNull(about);
            assertSame(about, cache.getImage("about.gif"));
            // The call with true returns a new image instead of the cached one.
            assertNotSame(about, cache.getImage("about.gif", true));
            assertNotNull(cache.getImage("dashboard_plus.GIF"));
            assertEquals(3, cache.size());
            assertTrue(cache.getFile("systemTray.ico").isFile());
            cache.doStop();
            // doStop disposes images the cache has already handed out, so about can no longer be
            // used.
            assertTrue(about.isDisposed());
        });
    }

    @Test(timeout = 20000)
    public void givesAFileTypeImageForAFileSharedByExtension() throws IOException {
        final File file = File.createTempFile("report", ".doc");
        try {
            SwtTestSupport.withDisplay(display -> {
                WindowsImageCache cache = new WindowsImageCache(new ImageCachePathImpl(), null);
                Image small = cache.getSmallFileSystemImage(file, null, false);
                assertNotNull(small);
                // Another file in the same folder, with its extension in upper case, gets the same
                // small image.
                assertSame(small, cache.getSmallFileSystemImage(new File(file.getParentFile(), "other.DOC"), null, false));
                // The large image for the same file is a separate image from the small one.
                assertNotSame(small, cache.getLargeFileSystemImage(file, null, false));
                cache.doStop();
            });
        } finally {
            // The temporary file is deleted even if the display block fails.
            file.delete();
        }
    }
}
