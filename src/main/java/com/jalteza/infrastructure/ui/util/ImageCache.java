package com.jalteza.infrastructure.ui.util;

import java.io.File;

import org.eclipse.swt.graphics.Image;

/**
 * Looks up SWT images by file, name, MIME type or URI. The isSmall flags pick between small and
 * large variants.
 */
public interface ImageCache {

    /**
     * Overlay state meaning no overlay. It is the only overlay state this interface defines.
     */
    public static final int OVERLAY_STATE_NONE = 0;

    public Image getImage(File file);

    public Image getImage(File file, boolean isSmall);

    public Image getImage(String imageName) throws ImageNotFoundException;

    public Image getImage(String imageName, boolean isSmall)
        throws ImageNotFoundException;

    public Image getSmallFileSystemImage(File file, String mimeType, boolean open)
        throws ImageNotFoundException;

    public Image getLargeFileSystemImage(File file, String mimeType, boolean open)
    throws ImageNotFoundException;

    public int size();

    public File getFile(String imageName);

    public Image lookupImageForUri(final String uri, final String type, final int overlayState,
        final boolean isOpen);

    public Image getUnknownApplicationFileSystemImage(final int overlayState,
        final boolean isSmall);

    public Image getFileSystemImage(final File file, final String type, final int overlayState,
        final boolean isSmall)
    throws ImageNotFoundException;

}
