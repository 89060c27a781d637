/*
 * Measures text by asking an SWT GC for the extent of a string, in the font the GC has set. It
 * returns either the width and height or the width alone.
 */
package com.jalteza.infrastructure.resource;

import com.jalteza.util.Verify;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

public class SWTTextMetrics implements TextMetrics {

    private final GC gc;

    public SWTTextMetrics(final GC gc) {
        
        // The GC is required up front, so neither compute method needs its own null check.
        Verify.argument(gc != null, "gc cannot be null");
        
        this.gc = gc;
    }
    
    public TextSize computeSize(String text) {
        
        final Point pt = gc.textExtent(text);
        return new TextSize(pt.x, pt.y);
    }

    public int computeWidth(String text) {
        
        final Point pt = gc.textExtent(text);
        return pt.x;
    }

}
