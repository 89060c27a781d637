package com.jalteza.infrastructure.resource;

/**
 * Sizes come from the implementation's drawing surface; ResourceSubstring and TruncateMacro treat
 * them as pixels.
 */
public interface TextMetrics {

    /**
     * Computes the size of <code>string</code> using the current "font". 
     */
    public TextSize computeSize(final String string);

    /**
     * Computes the width of <code>string</code> using the current "font". 
     */
    public int computeWidth(final String string);
}
