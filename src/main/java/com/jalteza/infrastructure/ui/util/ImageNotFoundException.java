package com.jalteza.infrastructure.ui.util;

/**
 * Thrown by an {@link ImageCache} when an image cannot be found or loaded. Unchecked, so callers
 * catch it only where they can show something in its place.
 */
public class ImageNotFoundException extends RuntimeException {

    public ImageNotFoundException(String message) {
        super(message);
    }

    public ImageNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
