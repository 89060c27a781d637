/*
 * Flat variant of NButton that switches between normal, rollover and pressed images as the mouse
 * enters, leaves, presses, drags and releases, and outlines itself while the pointer is over it or
 * pressed. Mouse listeners update the image and the inbounds and btnDown flags, then call the
 * overridden redraw, which paints at once through repaintControl. repaintControl draws the
 * inherited image and label, then paintBorder erases inner rings with the background and draws a
 * one-pixel black outline while inbounds is true. clearBorder and drawBorder decide how much of
 * that border work happens.
 */
package com.jalteza.infrastructure.ui.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class NFlatButton extends NButton {
    private String id = null;
    /**
     * True from mouseEnter or mouseDown until mouseExit; selects the black outline.
     */
    private boolean inbounds = false;
    /**
     * True between mouseDown and mouseUp; while set, mouse moves keep the pressed image.
     */
    private boolean btnDown = false;
    private Image imgNormal = null;
    private Image imgRollover = null;
    private Image imgPress = null;
    /**
     * When true, paintBorder overwrites the inner rings and, when not hovered, the outer edge with
     * the background colour.
     */
    private boolean clearBorder = true;
    /**
     * When false, paintBorder draws nothing at all.
     */
    private boolean drawBorder = true;

    public NFlatButton(Composite parent, int style, Image image,
            String labelText) {
        // SWT.FLAT and SWT.NO_BACKGROUND are added to whatever style is given.
        super(parent, style | SWT.FLAT | SWT.NO_BACKGROUND);

        imgNormal = image;
        setImage(image);
        if (null != labelText)
            setText(labelText);

        if (null != image) {
            image.setBackground(getBackground());
            setImage(image);
            }

        // Margins of 4 instead of NButton's defaults of 8 and 5, which shrinks the size getSize
        // reports.
        setMargins(4, 4);

        this.addMouseTrackListener(new MouseTrackAdapter() {
            public void mouseEnter(MouseEvent e) {
                // Without a rollover image the current image stays and only the outline changes.
                if (null != imgRollover)
                    setImage(imgRollover);
                inbounds = true;
                redraw();
                }

            public void mouseExit(MouseEvent e) {
                // Restores the normal image only when a rollover image could have replaced it.
                if (null != imgRollover && null != imgNormal)
                    setImage(imgNormal);
                inbounds = false;
                redraw();
                }
            });

        this.addMouseMoveListener(new MouseMoveListener() {
            public void mouseMove(MouseEvent e) {
                if (btnDown) {
                    if (null != imgPress)
                        setImage(imgPress);
                    else if (null != getImage())
                        setImage(imgNormal);
                    NFlatButton.this.redraw();
                    }
                }
            });

        this.addMouseListener(new MouseAdapter() {
            public void mouseDown(MouseEvent e) {
                if (null != imgPress)
                    setImage(imgPress);
                btnDown = true;
                inbounds = true;
                NFlatButton.this.redraw();
                }

            public void mouseUp(MouseEvent e) {
                // After release the rollover image is shown if set, else the normal one; inbounds
                // is left as it was, so the outline stays until mouseExit.
                if (null != imgRollover)
                    setImage(imgRollover);
                else if (null != imgNormal)
                    setImage(imgNormal);
                btnDown = false;
                NFlatButton.this.redraw();
                }
            });

        // Registered in addition to the listener NButton adds; both call the overridden
        // repaintControl.
        this.addPaintListener(new PaintListener() {
            public void paintControl(PaintEvent e) {
                repaintControl(e.gc);
                }
            });
        }

    /**
     * The border is painted after the content, so it sits over the filled background.
     */
    protected void repaintControl(GC gc) {
        super.repaintControl(gc);

        if (inbounds) {
            paintBorder(gc, true);
        } else {
            paintBorder(gc, false);
            }
        }

    /**
     * Paints synchronously with a temporary GC instead of queueing a paint event, so mouse
     * feedback shows immediately; the GC is disposed even if painting throws.
     */
    public void redraw() {
        GC gc = new GC(this);
        try {
            repaintControl(gc);
            if (inbounds) {
                paintBorder(gc, true);
            } else {
                paintBorder(gc, false);
                }
            } finally {
            gc.dispose();
            }
        }

    public void setImgNormal(Image imgNormal) {
        this.imgNormal = imgNormal;
        setImage(imgNormal);
        }

    public void setImgPress(Image imgPress) {
        this.imgPress = imgPress;
        }

    public void setRolloverImage(Image image) {
        imgRollover = image;
        }

    public String getId() {
        return id;
        }

    public void setId(String id) {
        this.id = id;
        }

    protected void checkSubclass() {
    }

    public void setClearBorder(boolean clearBorder) {
        this.clearBorder = clearBorder;
    }

    public void setDrawBorder(boolean drawBorder) {
        this.drawBorder = drawBorder;
    }

    /**
     * For a 30x24 button the outline runs from (0, 0) to (29, 23), on the last pixel column and
     * row since size.x - 1 is 29. When not hovered and clearBorder is false, the outer edge is
     * left as it is.
     */
    private void paintBorder(GC gc, boolean paintBorder) {
        if (drawBorder) {
            // getSize is NButton's content size, so the outline follows the computed size rather
            // than the widget bounds.
            Point size = getSize();
            Color color = null;
            gc.setLineWidth(1);

            color = getBackground();

            if (clearBorder) {
                // Three rings inset by 1, 2 and 3 pixels are painted in the background colour.
                drawBorderRect(gc, 1, 1, size.x - 2, size.y - 2, color);
                drawBorderRect(gc, 2, 2, size.x - 4, size.y - 4, color);
                drawBorderRect(gc, 3, 3, size.x - 6, size.y - 6, color);
                }

            color = null;
            if (paintBorder)
                color = getDisplay().getSystemColor(SWT.COLOR_BLACK);
            else if (clearBorder)
                color = getBackground();

            if (color != null)
                drawBorderRect(gc, 0, 0, size.x - 1, size.y - 1, color);
            }
        }

    /**
     * Right and bottom lines run full length and include the corners at x + w and y + h; top and
     * left stop one pixel short, so each corner is drawn once. With x = 0, y = 0, w = 29, h = 23
     * the top line ends at (28, 0).
     */
    private void drawBorderRect(GC gc, int x, int y, int w, int h, Color color) {
        gc.setForeground(color);
        gc.drawLine(x + w, y, x + w, y + h); //right
        gc.drawLine(x, y + h, x + w, y + h); //bottom
        gc.drawLine(x, y, x + w - 1, y); //top
        gc.drawLine(x, y, x, y + h - 1); //left
    }
}
