package com.jalteza.infrastructure.ui.util;

import java.io.File;

import org.eclipse.swt.graphics.Image;

/**
 * Looks up SWT images by file, name or URI. A size of 0 picks the large variant and 1 the small
 * one; useTransparentPixel makes the corner pixel's colour transparent; isSelected picks the
 * selected variant; overlayState names an overlay image.
 */
public interface ImageCache {

    /**
     * Overlay state meaning no overlay. It is the only overlay state this interface defines.
     */
    public static final int OVERLAY_STATE_NONE = 0;

    public Image getImage(File file);

    public Image getImage(File file, boolean useTransparentPixel);

    public Image getImage(String imageName) throws ImageNotFoundException;

    public Image getImage(String imageName, boolean useTransparentPixel)
        throws ImageNotFoundException;

    public Image getSmallFileSystemImage(File file, String overlayState, boolean isSelected)
        throws ImageNotFoundException;

    public Image getLargeFileSystemImage(File file, String overlayState, boolean isSelected)
    throws ImageNotFoundException;

    public int size();

    public File getFile(String imageName);

    public Image lookupImageForUri(final String uri, final String overlayState, final int size,
        final boolean isSelected);

    public Image getUnknownApplicationFileSystemImage(final int size,
        final boolean isSelected);

    public Image getFileSystemImage(final File file, final String overlayState, final int size,
        final boolean isSelected)
    throws ImageNotFoundException;

}
