package com.jalteza.infrastructure.ui.util;

/**
 * Interface for obtaining the image cache path.
 */
public interface ImageCachePath {

    /**
     * Gets the path to the image cache.
     *
     * @return the path to the image cache.
     */
    String getPath();
}
