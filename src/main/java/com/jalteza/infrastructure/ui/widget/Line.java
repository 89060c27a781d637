/*
 * Paints a one-pixel black horizontal rule across the control's full width, inset from the top by
 * marginHeight, with the same margin kept below it.
 */
package com.jalteza.infrastructure.ui.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class Line extends Canvas {
    private int marginHeight = 0;

    public Line(Composite parent) {
        super(parent, SWT.NONE);
        setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_BLACK));
        setBackground(parent.getBackground());        
        addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {                
                e.gc.drawLine(0,  0 + marginHeight, getSize().x, 0  + marginHeight);
            }
        });
    }
    

    /**
     * Keeps the current width and asks for a height of one plus twice the margin, so a margin of 3
     * gives 7 pixels.
     */
    public Point computeSize(int wHint, int hHint, boolean changed) {
        return new Point(getSize().x, 1 + marginHeight * 2);
    }


    public int getMarginHeight() {
        return marginHeight;
    }

    public void setMarginHeight(int marginHeight) {
        this.marginHeight = marginHeight;
    }
}
