package com.jalteza.infrastructure.ui.util;

/**
 * Impl. for obtaining the image cache path.  The path returned is a fixed
 * relative path.
 */
public class ImageCachePathImpl implements ImageCachePath {

    /**
     * With the trailing slash, appending a name directly gives e.g. "/images/x.gif".
     */
    private static final String IMAGE_PATH = "/images/";

    /**
     * Gets the path to the image cache.
     *
     * @return the path to the image cache.
     */
    public String getPath() {
        return IMAGE_PATH;
    }
}
