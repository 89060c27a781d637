package com.jalteza.infrastructure.resource;

/**
 * The width and height of a piece of text, in pixels.
 */
public class TextSize {

    private final int width;
    private final int height;

    public TextSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
